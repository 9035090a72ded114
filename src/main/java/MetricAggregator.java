/*
 * Groups measurement samples by the output file path each one maps to, then turns each group into
 * comma-separated text with one row per base name and index. addSample resolves a path under
 * outputDir and appends to that path's list. aggregateAll calls toCsv on every list, which joins
 * value strings sharing a row key, sums them by column and averages when the mode is AVG. The
 * setters fill state that addSample and toCsv read, so they run first.
 */
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MetricAggregator {
    // key : full path, value : list of samples.
    private Map<String, List<Sample>> samplesByPath = new HashMap<>();
    /**
     * Values per row; toCsv folds entries into this many sums, so it must be above zero.
     */
    private int columnCount;
    private String outputDir;
    private String runTag;

    /**
     * aggregateMode is copied from the measurement info when the sample is built.
     */
    class Sample {
        public String aggregateMode;
        public String label;
        public String values;
        public Measurement measurement;

        public Sample(String label, String values, Measurement measurement) {
            this.label = label;
            this.values = values;
            this.measurement = measurement;
            this.aggregateMode = measurement.getInfo().getAggregateMode();
        }
    }

    public void clearSamples() {
        samplesByPath.clear();
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setOutputDir(String outputDir) {
        this.outputDir = outputDir;
    }

    public void setRunTag(String runTag) {
        this.runTag = runTag;
    }

    public void addSample(String label, String values, Measurement measurement) {
        Sample sample = new Sample(label, values, measurement);
        // Samples resolving to the same path share one list, kept in insertion order.
        String path = resolvePath(measurement);
        if (samplesByPath.containsKey(path)) {
            List<Sample> samples = samplesByPath.get(path);
            samples.add(sample);
        } else {
            List<Sample> samples = new ArrayList<>();
            samples.add(sample);
            samplesByPath.put(path, samples);
        }
    }

    // Resolve path by measurement.
    private String resolvePath(Measurement measurement) {
        String name = measurement.getInfo().getKey();

        // Keys starting with x_h or x_v get an a inserted after the third character, so x_hfoo
        // becomes x_hafoo.
        if (name.startsWith("x_h")) {
            name = name.substring(0, 3) + "a" + name.substring(3);
        } else if (name.startsWith("x_v")) {
            name = name.substring(0, 3) + "a" + name.substring(3);
        }
        // outputDir must be set before any sample is added; the path is its absolute form plus
        // /name.txt.
        File file = new File(outputDir);
        return file.getAbsolutePath() + "/" + name + ".txt";
    }

    public Map<String, String> aggregateAll() {
        Map<String, String> result = new HashMap<>();
        for (String path : samplesByPath.keySet()) {
            List<Sample> samples = samplesByPath.get(path);
            if (samples == null)
                continue;
            result.put(path, toCsv(samples));
        }
        return result;
    }

    private String toCsv(List<Sample> samples) {
        String aggregateMode = "";
        String csv = "";
        String values = "";
        Iterator<Sample> sampleIterator = samples.iterator();
        HashMap<String, String> indexes = null;
        Double[] sums;
        while (sampleIterator.hasNext()) {
            Sample sample = sampleIterator.next();
            // The first sample's mode applies to the whole group.
            if (aggregateMode.isEmpty())
                aggregateMode = sample.measurement.getInfo().getAggregateMode();
            String timeIndex = "";
            if (sample.measurement.needsRunTag()) {
                // The row key is base name, #, then the index, with runTag and a dash before the
                // index when the measurement asks for it, e.g. cpu#r1-3.
                timeIndex = sample.measurement.getInfo().getBaseName() + "#" + runTag + "-" + sample.measurement.getIndex();
            } else {
                timeIndex = sample.measurement.getInfo().getBaseName() + "#" + sample.measurement.getIndex();
            }
            if (indexes == null)
                indexes = new HashMap<>();
            if (indexes.containsKey(timeIndex)) {
                String prevValues = indexes.get(timeIndex);
                // Value strings for one key are concatenated, so each must carry its own leading
                // comma.
                indexes.put(timeIndex, prevValues + sample.values);
            } else {
                indexes.put(timeIndex, sample.values);
            }
        }
        Iterator<String> keyIterator = indexes.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            String columns = "";
            values = indexes.get(key);
            // Drops that leading comma before splitting.
            String[] entries = values.substring(1).split(",");
            sums = new Double[columnCount];
            for (int i = 0; i < columnCount; i++) {
                sums[i] = 0.0;
            }
            int lines = 0;
            // Entries fill columns in turn, and each new row bumps lines: with columnCount 2 and
            // ,1,2,3,4 the sums are 4 and 6 over 2 lines.
            for (int i = 0; i < entries.length; i++) {
                sums[i % columnCount] += Double.valueOf(entries[i]);
                if (i % columnCount == 0)
                    lines++;
            }
            // AVG divides by the row count, giving 2 and 3 in that example; other modes keep the
            // sums.
            if (aggregateMode.equalsIgnoreCase("AVG")) {
                for (int i = 0; i < sums.length; i++) {
                    if (lines > 0)
                        sums[i] = sums[i] / lines;
                }
            }

            for (int i = 0; i < sums.length; i++) {
                // Rounds to two places, then pads, so 2.5 prints as 2.50, with a point in any locale.
                columns = columns + String.format(Locale.ROOT, "%.2f", round(sums[i])) + ",";
            }
            // Drops the trailing comma.
            columns = columns.substring(0, columns.length() - 1);
            csv = csv + key + "," + columns + "\n";
        }
        return csv;
    }

    static double round(Double value) {
        // ROOT symbols keep a point in the text, so Double.valueOf can parse it back.
        DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        return Double.valueOf(df.format(value));
    }

}
