/*
 * Runs each part once in turn: logs in to the pool named by the first three arguments, prints its
 * configuration dump and logs out on the same connection. Then it feeds two samples for each of
 * two measurements to a MetricAggregator and prints every output path with its CSV text. Last, it
 * reads one resource from the folder in the fourth argument.
 */
import com.xensource.xenapi.Session;

import java.io.File;

/**
 * Uses the three parts of the library as a caller would.
 * Args: XenServer URL, user, password, the resource store's folder.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        XenSession session = new XenSession(args[0], args[1], args[2]);
        File dumpFile = File.createTempFile("xen-dump", ".txt");
        dumpFile.deleteOnExit();
        XenConfigDumper dumper = new XenConfigDumper(session, dumpFile.getPath());
        dumper.setProbeInfo(1, "lab", "probe01", "1", "1.0");
        dumper.runCollection();
        System.out.println(dumper.getOutput());
        // XenSession has no logout of its own, so the session is ended through its connection.
        Session.logout(session.getConnection());

        MetricAggregator aggregator = new MetricAggregator();
        aggregator.setOutputDir(System.getProperty("java.io.tmpdir"));
        aggregator.setRunTag("run1");
        aggregator.setColumnCount(2);
        Measurement cpu = new Measurement(new MeasurementInfo("x_h1", "cpu", "AVG"), false, 0);
        Measurement traffic = new Measurement(new MeasurementInfo("x_v1", "net", "SUM"), true, 0);
        // By the rules MetricAggregatorTest checks, cpu averages to cpu#0,20.00,30.00 and net sums
        // to net#run1-0,300.00,12.00.
        aggregator.addSample("cpu", ",10,20", cpu);
        aggregator.addSample("cpu", ",30,40", cpu);
        aggregator.addSample("net", ",100,5", traffic);
        aggregator.addSample("net", ",200,7", traffic);
        aggregator.aggregateAll().forEach((path, csv) -> System.out.print(path + "\n" + csv));

        ResourceLoader loader = new ResourceLoader("welcome", "txt");
        loader.initialize(args[3]);
        DataSet resource = loader.lookup();
        System.out.println(resource.name() + "." + resource.kind() + ": " + resource.text());
    }
}
