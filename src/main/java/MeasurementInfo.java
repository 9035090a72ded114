/**
 * What a measurement is: the metric key that names its output file (e.g. "x_h1"), the start of
 * its row key, and its aggregate mode ("AVG" averages; anything else sums).
 */
public class MeasurementInfo {
    private final String key;
    private final String baseName;
    private final String aggregateMode;

    public MeasurementInfo(String key, String baseName, String aggregateMode) {
        this.key = key;
        this.baseName = baseName;
        this.aggregateMode = aggregateMode;
    }

    public String getKey() {
        return key;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getAggregateMode() {
        return aggregateMode;
    }
}
