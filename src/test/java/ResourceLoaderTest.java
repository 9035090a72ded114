/*
 * Writes two files into a temporary folder, initializes one ResourceLoader on it and checks
 * lookups by name and kind. A hit gives the file's DataSet and marks the loader resolved; a miss
 * gives null and leaves the loader unresolved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void looksUpResourcesByNameAndKind() throws Exception {
        Files.writeString(folder.newFile("probe.conf").toPath(), "interval=60");
        Files.writeString(folder.newFile("probe.txt").toPath(), "notes");
        ResourceLoader conf = new ResourceLoader("probe", "conf");
        conf.initialize(folder.getRoot().getPath());
        // isLoaded is static, so the loaded state is shared by every loader.
        assertTrue(ResourceLoader.isLoaded());

        assertEquals(new DataSet("probe", "conf", "interval=60"), conf.lookup());
        assertTrue(conf.isResolved());
        // This loader is never initialized, yet the test expects it to find probe.txt from the
        // folder loaded above.
        ResourceLoader text = new ResourceLoader("probe", "txt");
        assertEquals("notes", text.lookup().text());
        assertTrue(text.isResolved());

        ResourceLoader missing = new ResourceLoader("absent", "conf");
        assertNull(missing.lookup());
        assertFalse(missing.isResolved());
        assertNull(new ResourceLoader("", "conf").lookup());
    }
}
