/*
 * Checks that MetricAggregator folds each measurement's samples column by column into one CSV line
 * per row key, summing or averaging by mode. It also checks that numbers print with two decimals
 * and a point, even under a German default locale.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class MetricAggregatorTest {

    @Test
    public void aggregatesEachMeasurementIntoItsFile() {
        String dir = new File("target/metrics").getAbsolutePath();
        MetricAggregator aggregator = new MetricAggregator();
        aggregator.setOutputDir("target/metrics");
        aggregator.setRunTag("run7");
        aggregator.setColumnCount(2);
        Measurement summed = new Measurement(new MeasurementInfo("x_h1", "cpu", "SUM"), false, 0);
        Measurement averaged = new Measurement(new MeasurementInfo("x_v2", "mem", "AVG"), true, 3);
        Measurement single = new Measurement(new MeasurementInfo("y_3", "disk", "AVG"), false, 1);
        // Summed: 1+3+5 gives 9.00 and 2+4+6 gives 12.00; the key is cpu#0 with no run tag, since
        // needsRunTag is false.
        aggregator.addSample("cpu", ",1,2", summed);
        aggregator.addSample("cpu", ",3,4", summed);
        aggregator.addSample("cpu", ",5,6", summed);
        // Averaged: (1+3+5)/3 is 3.00 and (2+4+9)/3 is 5.00; needsRunTag and index 3 make the key
        // mem#run7-3.
        aggregator.addSample("mem", ",1,2", averaged);
        aggregator.addSample("mem", ",3,4", averaged);
        aggregator.addSample("mem", ",5,9", averaged);
        aggregator.addSample("disk", ",1,2,3,4", single);

        // The expected paths are absolute despite the relative output dir, and they turn x_h1 into
        // x_ha1 and x_v2 into x_va2 but keep y_3.
        assertEquals(Map.of(
                dir + "/x_ha1.txt", "cpu#0,9.00,12.00\n",
                dir + "/x_va2.txt", "mem#run7-3,3.00,5.00\n",
                dir + "/y_3.txt", "disk#1,2.00,3.00\n"), aggregator.aggregateAll());
    }

    @Test
    public void formatsFractionalSumsWithAPointInAnyLocale() {
        Locale saved = Locale.getDefault();
        // German formatting writes 1,50, which would break the CSV's comma-separated columns;
        // finally restores the locale for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            MetricAggregator aggregator = new MetricAggregator();
            aggregator.setOutputDir("target/metrics");
            aggregator.setColumnCount(2);
            aggregator.addSample("cpu", ",1.5,2.25", new Measurement(new MeasurementInfo("z_1", "cpu", "SUM"), false, 0));
            assertEquals("cpu#0,1.50,2.25\n", aggregator.aggregateAll().values().iterator().next());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
