/**
 * One measurement that a sample belongs to: its info, whether its row key carries the run tag,
 * and the sample's index within its row key.
 */
public class Measurement {
    private final MeasurementInfo info;
    private final boolean needsRunTag;
    private final int index;

    public Measurement(MeasurementInfo info, boolean needsRunTag, int index) {
        this.info = info;
        this.needsRunTag = needsRunTag;
        this.index = index;
    }

    public MeasurementInfo getInfo() {
        return info;
    }

    public boolean needsRunTag() {
        return needsRunTag;
    }

    public int getIndex() {
        return index;
    }
}
