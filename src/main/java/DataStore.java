/*
 * Keeps one process-wide store. configure replaces the singleton with a store on the given folder,
 * open reads every regular file in it into memory keyed by file name, and get serves DataSets from
 * that map only. Calls go configure, getInstance().open(), then get. getInstance is null before
 * configure, and get finds nothing before open.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The one data store of the process: a folder whose files "<name>.<kind>" are its data sets.
 */
public class DataStore {
    private static DataStore instance = null;
    private final Path folder;
    // key : file name, value : its text.
    private final Map<String, String> texts = new HashMap<>();

    private DataStore(Path folder) {
        this.folder = folder;
    }

    public static void configure(String path) {
        instance = new DataStore(Paths.get(path));
    }

    public static DataStore getInstance() {
        return instance;
    }

    public void open() {
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                texts.put(file.getFileName().toString(), Files.readString(file));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public DataSet get(String name, String kind) {
        String text = texts.get(name + "." + kind);
        // get("probe", "conf") looks up the key probe.conf; when no such file was read, the result
        // is null.
        return text == null ? null : new DataSet(name, kind, text);
    }
}
