/*
 * Starts XenStandIn on a free loopback port with an XML inventory, logs in and runs
 * XenConfigDumper against it. It then checks the dump's single %meta header, the R: records with
 * their a: attributes, the objects left out, that every r: reference names a dumped record, that
 * attributes newer than the release are dropped, and that a wrong password fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.xensource.xenapi.Types;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XenConfigDumperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Port 0 makes the server pick a free port, read back through getAddress. The server stops in
	 * finally even if a run throws, and the returned output covers all runs of the one dumper.
	 */
	private String dump(String inventory, int runs) throws Exception {
		HttpServer server = XenStandIn.start(0, inventory, "root", "secret");
		try {
			XenSession session = new XenSession("http://127.0.0.1:"
					+ server.getAddress().getPort(), "root", "secret");
			XenConfigDumper dumper = new XenConfigDumper(session,
					folder.newFile().getPath());
			dumper.setProbeInfo(7, "lab", "probe01", "inst1", "2.1");
			for (int i = 0; i < runs; i++) {
				dumper.runCollection();
			}
			return dumper.getOutput();
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void dumpsThePoolOncePerRun() throws Exception {
		String output = dump("stubs/pool.xml", 2);

		assertTrue(output.startsWith("%meta\nprobe_id:lab_probe01_inst1\nprobe_type:XenServer\n"
				+ "probe_site:lab\nprobe_server:probe01\nprobe_version:2.1\n%meta\nt:"));
		// With limit -1, split keeps every piece, so the piece count minus one counts the header:
		// once, though there were two runs.
		assertEquals(1, output.split("%meta\nprobe_id:", -1).length - 1);
		assertTrue(output.contains("\nR:xenH#8c1e-host1-xen01\na:name=8c1e-host1-xen01\n"
				+ "a:nameDescription=Rack A, slot 1\na:memoryOverhead=104857600\n"));
		assertTrue(output.contains("\na:version=3\n"));
		assertTrue(output.contains("\na:localCacheEnabled=false\n"));
		assertTrue(output.contains("\nR:xenPbd#7f01-pbd-local-1\na:name=xen01-7f01-pbd-local-1\n"));
		assertTrue(output.contains("\nR:xenSr#2e4b-sr-nfs\n"));
		assertTrue(output.contains("\na:physicalUtilisation=0\na:physicalSize=0\n"));

		// Templates, detached and non-physical items and NULL refs are left out.
		for (String absent : new String[] { "5d2a-template", "eth1", "bond0", "xvdb",
				"vif_1", "pbd-nfs-1", "NULL" }) {
			assertFalse(absent, output.contains(absent));
		}

		// add returns false on a repeated id, so no record may be written twice across the two
		// runs.
		Set<String> records = new HashSet<String>();
		for (String line : output.split("\n")) {
			if (line.startsWith("R:")) {
				assertTrue(line, records.add(line.substring(2)));
			}
		}
		// Every id on an r: line must be one of the R: ids gathered above, so a reference may
		// point at a record written after it.
		for (String line : output.split("\n")) {
			if (line.startsWith("r:")) {
				for (String id : line.substring(2).split(",")) {
					assertTrue(id, records.contains(id));
				}
			}
		}
	}

	@Test
	public void leavesOutTheAttributesNewerThanTheRelease() throws Exception {
		File older = folder.newFile("older.xml");
		// XenSession parses product_version, so 5.5.0 gives apiVersion 5.5 instead of 6.2.
		Files.writeString(older.toPath(), Files.readString(Paths.get("stubs/pool.xml"))
				.replace(">6.2.0<", ">5.5.0<"));

		String output = dump(older.getPath(), 1);

		// The VM is still dumped; only the newer attributes go.
		assertTrue(output.contains("\nR:xenVm#5d2a-web\n"));
		assertFalse(output.contains("memoryOverhead="));
		assertFalse(output.contains("a:version="));
		assertFalse(output.contains("localCacheEnabled="));
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		HttpServer server = XenStandIn.start(0, "stubs/pool.xml", "root", "secret");
		try {
			// XenStandIn answers SESSION_AUTHENTICATION_FAILED, which the XenAPI client throws as
			// Types.SessionAuthenticationFailed; reaching fail means the login passed.
			new XenSession("http://127.0.0.1:" + server.getAddress().getPort(), "root", "guess");
			fail("logged in with a wrong password");
		} catch (Types.SessionAuthenticationFailed expected) {
		} finally {
			server.stop(0);
		}
	}
}
