/*
 * Dumps the configuration of a Xen pool as line-oriented text: a metadata header, then for each
 * host, VM and storage repository an "R:" line naming the item, "a:" attribute lines, and "r:"
 * lines listing related items by id. runCollection drives the run: the collectors load host and VM
 * records through the session, the output file is opened, and dumpProbeConfMetaData writes the
 * header and walks hosts, VMs and SRs in that order. During the walk, sub-items such as CPUs,
 * PBDs, PIFs, VDIs, VBDs and VIFs are queued as full records in per-kind string buffers, and only
 * their ids go into the parent's relation line. The buffers are written after all top-level
 * records, so no child record breaks into a parent's lines. Every emitter checks inMemory and
 * either appends to the output string or writes through the writer.
 */
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VDI;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;
import com.xensource.xenapi.VMMetrics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * State for a run lives in instance fields that the emit methods append to in turn, so calls on
 * one instance must not overlap.
 */
public class XenConfigDumper {

	private XenSession session = null;

	/**
	 * Replaced by gatherData on each run and walked through their cursors by dumpHosts and
	 * dumpVms, so gatherData must run before any dump method.
	 */
	private HostRecordCollector hostRecords = null;
	private VmRecordCollector vmRecords = null;

	/**
	 * runCollection opens this path with a new FileOutputStream on every run, whatever inMemory
	 * holds.
	 */
	private String outputPath = "";
	/**
	 * Keeps its first positive value; see setProbeInfo.
	 */
	private int probeIndex = 0;
	/**
	 * Used only in the metadata header, where probe_id joins site, server and instance with
	 * underscores, e.g. site "s1", server "h", instance "2" give "probe_id:s1_h_2".
	 */
	private String probeSite = "";
	private String probeServer = "";
	private String probeInstance = "";
	private String probeVersion = "";

	/**
	 * Per-kind queues of child records: each gather method appends complete "R:" and "a:" lines
	 * while the parents are walked, and the matching write method emits the queue after all
	 * parents and resets it to empty. cpuBuffer holds both host CPU and VM vCPU records.
	 */
	private String cpuBuffer = "";
	private String pbdBuffer = "";
	private String pifBuffer = "";
	private String srBuffer = "";
	private String vdiBuffer = "";
	private String vbdBuffer = "";
	private String vifBuffer = "";

	/**
	 * Chooses the sink for every emitter: true appends to output, false writes to the file through
	 * the writer.
	 */
	private boolean inMemory = true;
	/**
	 * Set in runCollection only when writing to the file; when true, dumpProbeConfMetaData skips
	 * the metadata header.
	 */
	private boolean fileExists = false;

	/**
	 * Only stores its arguments; nothing is fetched until runCollection.
	 */
	public XenConfigDumper(XenSession _session, String _filePath) {

		session = _session;
		outputPath = _filePath;
	}

	/**
	 * Builds fresh collectors on each run and has them load their records through the session; a
	 * failure in collect propagates out of runCollection before the file is opened.
	 */
	private void gatherData() {
		ProbeLogger.getLogger().info("CConfigDataDumper::GatherData ...start");
		hostRecords = new HostRecordCollector(session);
		if (hostRecords != null)
			hostRecords.collect();

		vmRecords = new VmRecordCollector(session);
		if (vmRecords != null)
			vmRecords.collect();

		ProbeLogger.getLogger().info("CConfigDataDumper::GatherData ...end");
	}

	/**
	 * probeIndex is taken only while the current value is at most 0: a first call with 3 sets it
	 * to 3 and a later call with 7 leaves 3, but a first call with 0 leaves 0, so a later call can
	 * still set it. The other four fields are replaced on every call.
	 */
	public void setProbeInfo(int _probeIndex, String _site, String _server,
			String _instance, String _version) {

		if (probeIndex <= 0) {
			probeIndex = _probeIndex;
		}

		probeSite = _site;
		probeServer = _server;
		probeInstance = _instance;
		probeVersion = _version;
	}

	/**
	 * The steps run in this order: reset output, gather records, check the file, open the writer,
	 * then dump. The try-with-resources closes the writer even when the dump throws, and the
	 * RuntimeException from the dump methods then propagates to the caller.
	 */
	public void runCollection() throws IOException {
		ProbeLogger.getLogger().info(
				"CConfigDataDumper::RunCollection ...start");
		// Cleared first so getOutput reflects only this run.
		output = "";
		gatherData();
		if (!inMemory) {
			// Tested before the FileOutputStream below is created, because creating it makes the
			// file exist and the test would then always be true.
			fileExists = new File(outputPath).exists();
		}

		try (BufferedWriter buffWriter = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(outputPath), "UTF8"))) {
			dumpProbeConfMetaData(buffWriter);
		}

		ProbeLogger.getLogger().info("CConfigDataDumper::RunCollection ...end");
	}

	/**
	 * output is reset at the start of every run, so it holds the latest run's dump only.
	 */
	private String output = "";

	/**
	 * Returns "" before the first run, and the text built by the latest run afterwards.
	 */
	public String getOutput() {
		return output;
	}

	private boolean isValidRef(String ref) {
		// a reference is valid when the part after the first ':' is not NULL
		boolean valid = false;

		// StringTokenizer skips empty tokens, so "Ref:NULL" gives false, "Ref:abc" gives true, and
		// "abc" or ":abc" (one token) give false. The comparison ignores case, so "Ref:null" is
		// also invalid.
		StringTokenizer strTok = new StringTokenizer(ref, ":");
		if (strTok.countTokens() > 1) {
			strTok.nextToken();
			valid = !strTok.nextToken().equalsIgnoreCase("NULL");
		}
		return valid;
	}

	// DUMP HOSTS
	private void dumpHosts(BufferedWriter buffWriter) throws IOException {

		// reset rewinds the cursor so each run walks from the first host. The record line is
		// written before the attribute and relation lines, since those carry no id of their own
		// and follow the R: line they describe.
		HostRecordCollector.HostCursor hostCursor = hostRecords.cursor();
		hostCursor.reset();
		while (!hostCursor.atEnd()) {
			dumpHostRecord(hostCursor.current(), buffWriter);
			dumpHostAttributes(hostCursor.current(), buffWriter);
			dumpHostCpus(hostCursor.current(), buffWriter);
			dumpHostVms(hostCursor.current(), buffWriter);
			dumpHostPbds(hostCursor.current(), buffWriter);
			dumpHostPifs(hostCursor.current(), buffWriter);
			dumpHostSr(hostCursor.current(), buffWriter);
			hostCursor.next();
		}
	}

	/**
	 * The record id is "xenH#<uuid>-<hostname>", e.g. uuid "u1" and hostname "h1" give
	 * "R:xenH#u1-h1". PIF and CPU ids reuse this "<uuid>-<hostname>" prefix.
	 */
	private void dumpHostRecord(HostRecord host, BufferedWriter buffWriter)
			throws IOException {
		if (inMemory) {
			output += "\nR:" + "xenH#"
					+ host.getUuid() + "-" + host.getHostname();
		} else {
			buffWriter.append("\nR:" + "xenH#"
					+ host.getUuid() + "-" + host.getHostname());
			buffWriter.flush();
		}
	}

	/**
	 * The name and CPU set come from the collected record; the other attributes are fetched live
	 * through the session connection. Any failure is logged with its stack trace and rethrown
	 * unchecked, which aborts the whole dump.
	 */
	private void dumpHostAttributes(HostRecord host, BufferedWriter buffWriter)
			throws IOException {

		try {
			if (inMemory) {
				output += "\na:" + "name=" + host.getUuid() + "-"
						+ host.getNameLabel();
				output += "\na:" + "nameDescription="
						+ host.getHost().getNameDescription(
								session.getConnection());

				// memoryOverhead is emitted only when the session reports an API version strictly
				// above 5.5, so 5.5 itself omits it.
				if (session.getApiVersion() > 5.5) {
					output += "\na:"
							+ "memoryOverhead="
							+ host.getHost().getMemoryOverhead(
									session.getConnection());
				}

				output += "\na:" + "allowedOperations="
						+ host.getHost().getAllowedOperations(session.getConnection()).toString();
				output += "\na:" + "schedPolicy="
						+ host.getHost().getSchedPolicy(session.getConnection());
				output += "\na:" + "softwareVersion="
						+ host.getHost().getSoftwareVersion(session.getConnection()).toString();
						// product_version is read from the software version map; a missing key
						// yields null, which string concatenation writes as "null".
						String productVersion =   host.getHost().getSoftwareVersion(session.getConnection()).get("product_version");
						output += "\na:" + "productversion="+productVersion;

				output += "\na:" + "capabilities="
						+ host.getHost().getCapabilities(session.getConnection())
								.toString();
				// numHostCPUs counts every entry of the set, including any that isValidRef would
				// reject in dumpHostCpus.
				Set<HostCpu> hostCpus = host.getHostCpus();
				output += "\na:" + "numHostCPUs=" + hostCpus.size();
			} else {
				buffWriter.append("\na:" + "name=" + host.getUuid() + "-"
						+ host.getNameLabel());
				buffWriter.append("\na:"
						+ "nameDescription="
						+ host.getHost().getNameDescription(
								session.getConnection()));

				if (session.getApiVersion() > 5.5) {
					buffWriter.append("\na:"
							+ "memoryOverhead="
							+ host.getHost().getMemoryOverhead(
									session.getConnection()));
				}

				buffWriter.append("\na:"
						+ "allowedOperations="
						+ host.getHost().getAllowedOperations(session.getConnection())
								.toString());
				buffWriter.append("\na:" + "schedPolicy="
						+ host.getHost().getSchedPolicy(session.getConnection()));
				buffWriter.append("\na:" + "softwareVersion="
						+ host.getHost().getSoftwareVersion(session.getConnection())
								.toString());
				String productVersion =   host.getHost().getSoftwareVersion(session.getConnection()).get("product_version");
				output += "\na:" + "productversion="+productVersion;
				buffWriter.append("\na:" + "capabilities="
						+ host.getHost().getCapabilities(session.getConnection())
								.toString());
				Set<HostCpu> hostCpus = host.getHostCpus();
				buffWriter.append("\na:" + "numHostCPUs=" + hostCpus.size());

				buffWriter.flush();
			}

		} catch (Exception ex) {
			ProbeLogger.getLogger().error(
					"Exception in DumpHostAttributes: %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Builds one "r:" line of "xenVm#<uuid>" ids for the host's VMs. When the set is null or has
	 * no valid reference, no line is written.
	 */
	private void dumpHostVms(HostRecord host, BufferedWriter buffWriter)
			throws IOException {

		try {
			Set<VM> vms = host.getVms();
			String vmsList = "";
			if (vms != null) {
				for (VM vm : vms) {
					if (isValidRef(vm.toWireString())) {
						vmsList += "xenVm#"
								+ vm.getUuid(session.getConnection()) + ",";
					}

				}
				// The trailing comma is cut off, e.g. "xenVm#a,xenVm#b," becomes
				// "xenVm#a,xenVm#b".
				if (!vmsList.isEmpty()) {
					if (inMemory) {
						output += "\nr:" + vmsList.substring(0,
								vmsList.length() - 1);
					} else {
						buffWriter.append("\nr:"
								+ vmsList.substring(0, vmsList.length() - 1));
						buffWriter.flush();
					}
				}
			}

		} catch (Exception ex) {

			ProbeLogger.getLogger().error("Exception in DumpHostVms : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Only attached PBDs with a valid reference are both queued as records and listed, so every id
	 * in the host's relation line has a matching record. dumpSrs lists SR-side PBDs with the same
	 * filter.
	 */
	private void dumpHostPbds(HostRecord host, BufferedWriter buffWriter)
			throws IOException {

		try {
			Set<PBD> pbds = host.getPbds();
			String pbdsList = "";
			if (pbds != null) {
				for (PBD pbd : pbds) {
					if (pbd != null && isValidRef(pbd.toWireString())
							&& pbd.getCurrentlyAttached(session.getConnection())) {

						gatherPbdData(pbd, host);
						pbdsList += "xenPbd#" + pbd.getUuid(session.getConnection()) + ",";

					}
				}

				if (!pbdsList.isEmpty()) {
					if (inMemory) {
						output += "\nr:" + pbdsList.substring(0,
								pbdsList.length() - 1);
					} else {
						buffWriter.append("\nr:"
								+ pbdsList.substring(0,
										pbdsList.length() - 1));
						buffWriter.flush();
					}
				}
			}

		} catch (Exception ex) {
			ProbeLogger.getLogger().error(
					"Exception in DumpHostPBDs : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * The record id "xenPbd#<uuid>" matches the id listed by the callers. DeviceConfig flattens
	 * the map into "key-value " pairs with a trailing space, e.g. {a=1, b=2} gives "a-1 b-2 " in
	 * the map's iteration order.
	 */
	private void gatherPbdData(PBD pbd, HostRecord host) {
		try {
			String pbdDevConfig = "";
			String pbdName = pbd.getUuid(session.getConnection());

					pbdBuffer += "\nR:xenPbd#" + pbd.getUuid(session.getConnection());
					pbdBuffer += "\na:name=" + host.getNameLabel()
							+ "-" + pbdName;

					Map<String, String> pbdInfo = pbd.getDeviceConfig(session
							.getConnection());

					for (String key : pbdInfo.keySet()) {
						pbdDevConfig += key + "-" + pbdInfo.get(key) + " ";
					}

					pbdBuffer += "\na:DeviceConfig=" + pbdDevConfig;

		} catch (Exception ex) {
			ProbeLogger.getLogger().error(
					"Exception in GatherPBDData : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);

		}
	}

	/**
	 * Emits the queued PBD records and empties the buffer so they are not repeated in a later run.
	 */
	private void writePbdData(BufferedWriter buffWriter) throws IOException {

		if (!pbdBuffer.isEmpty()) {
			if (inMemory) {
				output += pbdBuffer;
			} else {
				buffWriter.append(pbdBuffer);
				buffWriter.flush();
			}
			pbdBuffer = "";
		}
	}

	/**
	 * Only PIFs that are attached and physical are listed and queued. Ids take the form
	 * "xenPif#<hostUuid>-<hostname>-<device>", e.g. "xenPif#u1-h1-eth0".
	 */
	private void dumpHostPifs(HostRecord host, BufferedWriter buffWriter)
			throws IOException {

		try {
			Set<PIF> pifs = host.getPifs();
			String pifsList = "";
			if (pifs != null) {
				for (PIF pif : pifs) {

					if (pif != null && isValidRef(pif.toWireString())
							&& pif.getCurrentlyAttached(session.getConnection())
							&& pif.getPhysical(session.getConnection())) {

						gatherPifData(pif, host);

								pifsList += "xenPif#"
										+ host.getUuid() + "-" + host.getHostname()
										+ "-" + pif.getDevice(session.getConnection()) + ",";

					}
				}

				if (!pifsList.isEmpty()) {
					if (inMemory) {
						output += "\nr:" + pifsList.substring(0,
								pifsList.length() - 1);
					} else {
						buffWriter.append("\nr:"
								+ pifsList.substring(0, pifsList.length() - 1));
						buffWriter.flush();
					}
				}

			}
		} catch (Exception ex) {
			ProbeLogger.getLogger().error(
					"Exception in DumpHostPIFs : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * The network and host attributes each take an extra API call to resolve the referenced
	 * object's name label or hostname.
	 */
	private void gatherPifData(PIF pif, HostRecord host) {
		try {
			pifBuffer += "\nR:" + "xenPif#"
					+ host.getUuid() + "-" + host.getHostname() + "-"
					+ pif.getDevice(session.getConnection());
			pifBuffer += "\na:" + "name=" + host.getNameLabel() + "-"
					+ pif.getDevice(session.getConnection());
			pifBuffer += "\na:" + "macAddress=" + pif.getMAC(session.getConnection());
			pifBuffer += "\na:" + "mtu=" + pif.getMTU(session.getConnection());
			pifBuffer += "\na:" + "IP=" + pif.getIP(session.getConnection());
			pifBuffer += "\na:" + "netmask=" + pif.getNetmask(session.getConnection());
			pifBuffer += "\na:"
					+ "network="
					+ pif.getNetwork(session.getConnection()).getNameLabel(
							session.getConnection());
			pifBuffer += "\na:"
					+ "host="
					+ pif.getHost(session.getConnection()).getHostname(
							session.getConnection());

		} catch (Exception ex) {
			ProbeLogger.getLogger().error("Exception in GatherPIFData : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Emits the queued PIF records and empties the buffer.
	 */
	private void writePifData(BufferedWriter buffWriter) throws IOException {
		if (!pifBuffer.isEmpty()) {
			if (inMemory) {
				output += pifBuffer;
			} else {
				buffWriter.append(pifBuffer);
				buffWriter.flush();
			}
			pifBuffer = "";
		}
	}

	/**
	 * Writes at most one SR relation per host, for the SR that host.getSr returns. The SR's own
	 * record comes from dumpSrs.
	 */
	private void dumpHostSr(HostRecord host, BufferedWriter buffWriter)
			throws IOException {
		try {
			SR sr = host.getSr();
			String sr_name = "";
			if (sr != null && isValidRef(sr.toWireString())) {
				sr_name = "xenSr#" + sr.getUuid(session.getConnection());
				if (inMemory) {
					output += "\nr:" + sr_name;
				} else {
					buffWriter.append("\nr:" + sr_name);
					buffWriter.flush();
				}
			}

		} catch (Exception ex) {
			ProbeLogger.getLogger().error(
					"Exception in DumpHostSR  : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * CPU records are queued before the list is built. Both steps skip invalid references, so each
	 * listed id, e.g. "xenPcpu#u1-h1-cpu0", has a record.
	 */
	private void dumpHostCpus(HostRecord host, BufferedWriter buffWriter)
			throws IOException {

		try {
			Set<HostCpu> hostCpus = host.getHostCpus();
			String cpuList = "";
			if (hostCpus != null) {
				gatherHostCpuData(hostCpus, host);
				for (HostCpu hostCpu : hostCpus) {
					if (isValidRef(hostCpu.toWireString())) {
						cpuList += "xenPcpu#"
								+ host.getUuid() + "-" + host.getHostname()
								+ "-" + "cpu"
								+ hostCpu.getNumber(session.getConnection()) + ",";
					}
				}
				if (!cpuList.isEmpty()) {
					if (inMemory) {
						output += "\nr:" + cpuList.substring(0,
								cpuList.length() - 1);
					} else {
						buffWriter.append("\nr:"
								+ cpuList.substring(0, cpuList.length() - 1));
						buffWriter.flush();
					}
				}
			}

		} catch (Exception ex) {
			ProbeLogger.getLogger().error(
					"Exception in DumpHostCPU : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Each valid CPU gets an "R:" line plus name, family, model name, features and flags. The id
	 * is rebuilt from the host and the CPU number, in the same form dumpHostCpus lists.
	 */
	private void gatherHostCpuData(Set<HostCpu> hostCpus, HostRecord host)
			throws IOException {
		try {
			for (HostCpu hostCpu : hostCpus) {
				if (isValidRef(hostCpu.toWireString())) {
					String cpuName = host.getUuid() + "-" + host.getHostname()
							+ "-" + "cpu"
							+ hostCpu.getNumber(session.getConnection());

					cpuBuffer += "\nR:" + "xenPcpu#" +cpuName;
					cpuBuffer += "\na:" + "name=" + host.getNameLabel() + "-"
							+ cpuName;
					cpuBuffer += "\na:" + "family="
							+ hostCpu.getFamily(session.getConnection());
					cpuBuffer += "\na:" + "modelName="
							+ hostCpu.getModelname(session.getConnection());
					cpuBuffer += "\na:" + "features="
							+ hostCpu.getFeatures(session.getConnection());
					cpuBuffer += "\na:" + "flags="
							+ hostCpu.getFlags(session.getConnection());
				}
			}

		} catch (Exception ex) {

			ProbeLogger.getLogger().error(
					"Exception in GatherHostCPUData : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}

	/**
	 * cpuBuffer also carries the vCPU records from gatherVcpuData, so this writes host CPUs and
	 * vCPUs together.
	 */
	private void writeHostCpuData(BufferedWriter buffWriter) throws IOException {
		if (!cpuBuffer.isEmpty()) {
			if (inMemory) {
				output += cpuBuffer;
			} else {
				buffWriter.append(cpuBuffer);
				buffWriter.flush();
			}
			cpuBuffer = "";
		}
	}

	// DUMP VMS
	private void dumpVms(BufferedWriter buffWriter) throws IOException {
		// Walks the VMs the same way as the hosts: record, attributes, vCPU relations, VBDs, then
		// VIFs.
		VmRecordCollector.VmCursor vmCursor = vmRecords.cursor();
		vmCursor.reset();
		while (!vmCursor.atEnd()) {
			dumpVmRecord(vmCursor.current(), buffWriter);
			dumpVmAttributes(vmCursor.current(), buffWriter);
			dumpVmCpus(vmCursor.current(), buffWriter);
			dumpVmVbds(vmCursor.current(), buffWriter);
			dumpVmVifs(vmCursor.current(), buffWriter);
			vmCursor.next();

		}
	}

	/**
	 * "xenVm#<uuid>" is the same id that dumpHostVms lists for the host running the VM.
	 */
	private void dumpVmRecord(VmRecord vm, BufferedWriter buffWriter) throws IOException {
		try {

			if (inMemory) {
				output += "\nR:" + "xenVm#" + vm.getUuid();
			} else {
				buffWriter.append("\nR:" + "xenVm#" + vm.getUuid());
				buffWriter.flush();
			}

		} catch (Exception ex) {

			ProbeLogger.getLogger().error(
					"Exception in DumpVMRecord : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Apart from the name, every value is read live from the VM object.
	 */
	private void dumpVmAttributes(VmRecord vm, BufferedWriter buffWriter)
			throws IOException {

		try {
			if (inMemory) {
				output += "\na:" + "name=" + vm.getNameLabel();
				output += "\na:"
						+ "nameDescription="
						+ vm.getVm()
								.getNameDescription(session.getConnection());

				// memoryOverhead and version are written only for API versions above 5.5.
				if (session.getApiVersion() > 5.5) {
					output += "\na:"
							+ "memoryOverhead="
							+ vm.getVm().getMemoryOverhead(
									session.getConnection());
				}

				output += "\na:"
						+ "memoryStaticMax="
						+ vm.getVm()
								.getMemoryStaticMax(session.getConnection());
				output += "\na:"
						+ "memoryDynamicMax="
						+ vm.getVm()
								.getMemoryDynamicMax(session.getConnection());
				output += "\na:"
						+ "memoryDynamicMin="
						+ vm.getVm()
								.getMemoryDynamicMin(session.getConnection());
				output += "\na:"
						+ "memoryStaticMin="
						+ vm.getVm()
								.getMemoryStaticMin(session.getConnection());
				output += "\na:"
						+ "status="
						+ vm.getVm().getPowerState(session.getConnection());
				output += "\na:"
						+ "numvcpusatstart="
						+ vm.getVm()
								.getVCPUsAtStartup(session.getConnection());
				output += "\na:"
						+ "numvcpusmax="
						+ vm.getVm().getVCPUsMax(session.getConnection());
				if (session.getApiVersion() > 5.5) {
					output += "\na:"
							+ "version="
							+ vm.getVm()
									.getVersion(session.getConnection());
				}
			} else {
				buffWriter.append("\na:" + "name=" + vm.getNameLabel());
				buffWriter.append("\na:"
						+ "nameDescription="
						+ vm.getVm()
								.getNameDescription(session.getConnection()));

				if (session.getApiVersion() > 5.5) {
					buffWriter.append("\na:"
							+ "memoryOverhead="
							+ vm.getVm().getMemoryOverhead(
									session.getConnection()));
				}
				buffWriter.append("\na:"
						+ "memoryStaticMax="
						+ vm.getVm()
								.getMemoryStaticMax(session.getConnection()));
				buffWriter.append("\na:"
						+ "memoryDynamicMax="
						+ vm.getVm()
								.getMemoryDynamicMax(session.getConnection()));
				buffWriter.append("\na:"
						+ "memoryDynamicMin="
						+ vm.getVm()
								.getMemoryDynamicMin(session.getConnection()));
				buffWriter.append("\na:"
						+ "memoryStaticMin="
						+ vm.getVm()
								.getMemoryStaticMin(session.getConnection()));
				buffWriter.append("\na:"
						+ "status="
						+ vm.getVm().getPowerState(session.getConnection()));
				buffWriter.append("\na:"
						+ "numvcpusatstart="
						+ vm.getVm()
								.getVCPUsAtStartup(session.getConnection()));
				buffWriter.append("\na:"
						+ "numvcpusmax="
						+ vm.getVm().getVCPUsMax(session.getConnection()));

				if (session.getApiVersion() > 5.5) {
					buffWriter.append("\na:"
							+ "version="
							+ vm.getVm()
									.getVersion(session.getConnection()));
				}

				buffWriter.flush();
			}
		} catch (Exception ex) {

			ProbeLogger.getLogger().error(
					"Exception in DumpVmAttributes : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * VBD ids take the form "xenVbd#<vmUuid>-<device>", e.g. "xenVbd#v1-xvda". gatherVdiData
	 * builds the same form from the VBD's VM, so VDI relations point at these records. Only
	 * attached VBDs with a valid reference are included.
	 */
	private void dumpVmVbds(VmRecord vm, BufferedWriter buffWriter)	throws IOException {

		try {
			Set<VBD> vmVbds = vm.getVbds();
			String vbdList = "";
			if (vmVbds != null) {
				for (VBD vbd : vmVbds) {
					if (vbd != null && isValidRef(vbd.toWireString())
							&& vbd.getCurrentlyAttached(session.getConnection())) {

						gatherVbdData(vbd, vm);
						vbdList += "xenVbd#" + vm.getUuid() + "-" + vbd.getDevice(session.getConnection()) + ",";
					}
				}
				if (!vbdList.isEmpty()) {
					if (inMemory) {
						output += "\nr:" + vbdList.substring(0,vbdList.length() - 1);
					} else {
						buffWriter.append("\nr:"+ vbdList.substring(0,vbdList.length() - 1));
						buffWriter.flush();
					}
				}
			}

		} catch (Exception ex) {

			ProbeLogger.getLogger().error("Exception in DumpVmVBDs : %s",CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}


	/**
	 * Queues the VBD record with bootable, user device, mode, type, unpluggable and storage lock,
	 * under the same id its caller lists.
	 */
	private void gatherVbdData(VBD vbd, VmRecord vm){

		try {
			vbdBuffer += "\nR:" + "xenVbd#"
					+ vm.getUuid() + "-" + vbd.getDevice(session.getConnection());
			vbdBuffer += "\na:" + "name=" + vm.getNameLabel() + "-"
					+ vbd.getDevice(session.getConnection());
			vbdBuffer += "\na:" + "bootable=" + vbd.getBootable(session.getConnection());
			vbdBuffer += "\na:" + "userDevice=" + vbd.getUserdevice(session.getConnection());
			vbdBuffer += "\na:" + "mode=" + vbd.getMode(session.getConnection());
			vbdBuffer += "\na:" + "type=" + vbd.getType(session.getConnection());
			vbdBuffer += "\na:" + "unpluggable=" + vbd.getUnpluggable(session.getConnection());
			vbdBuffer += "\na:" + "storageLock=" +vbd.getStorageLock(session.getConnection());
		} catch (Exception ex) {
			ProbeLogger.getLogger().error(
					"Exception in GatherVBDData : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Emits the queued VBD records and empties the buffer.
	 */
	private void writeVbdData(BufferedWriter buffWriter) throws IOException {

		if (!vbdBuffer.isEmpty()) {
			if (inMemory) {
				output += vbdBuffer;
			} else {
				buffWriter.append(vbdBuffer);
				buffWriter.flush();
			}
			vbdBuffer = "";
		}
	}

	/**
	 * VIF ids take the form "xenVif#<vmUuid>-vif_<device>", e.g. device "0" gives
	 * "xenVif#v1-vif_0". Only attached VIFs with a valid reference are included.
	 */
	private void dumpVmVifs(VmRecord vm, BufferedWriter buffWriter)
			throws IOException {

		try {
			Set<VIF> vmVifs = vm.getVifs();

			String vifList = "";

			if (vmVifs != null) {
				for (VIF vif : vmVifs) {
					if (vif != null && isValidRef(vif.toWireString())
							&& vif.getCurrentlyAttached(session.getConnection())) {

						gatherVifData(vif, vm);
						vifList += "xenVif#" + vm.getUuid() + "-" + "vif_"+ vif.getDevice(session.getConnection())  + ",";
					}
				}
				if (!vifList.isEmpty()) {
					if (inMemory) {
						output += "\nr:" + vifList.substring(0,vifList.length() - 1);
					} else {
						buffWriter.append("\nr:"+ vifList.substring(0,vifList.length() - 1));
						buffWriter.flush();
					}
				}
			}

		} catch (Exception ex) {

			ProbeLogger.getLogger().error("Exception in DumpVmVIFs : %s",CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Queues the VIF record with its status detail and MAC under the id dumpVmVifs lists.
	 */
	private void gatherVifData(VIF vif, VmRecord vm){

		try {
			vifBuffer += "\nR:" + "xenVif#"  + vm.getUuid() + "-" + "vif_"+ vif.getDevice(session.getConnection());

			vifBuffer += "\na:" + "name=" + vm.getNameLabel() + "-"+ "vif_" +vif.getDevice(session.getConnection());
			vifBuffer += "\na:" + "statusDetail=" + vif.getStatusDetail(session.getConnection());
			vifBuffer += "\na:" + "macAddress=" + vif.getMAC(session.getConnection());


		} catch (Exception ex) {
			ProbeLogger.getLogger().error("Exception in GatherVIFData : %s",	CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);

		}
	}

	/**
	 * Emits the queued VIF records and empties the buffer.
	 */
	private void writeVifData(BufferedWriter buffWriter) throws IOException {

		if (!vifBuffer.isEmpty()) {
			if (inMemory) {
				output += vifBuffer;
			}else {
				buffWriter.append(vifBuffer);
				buffWriter.flush();
			}
			vifBuffer = "";
		}
	}

	/**
	 * vCPU ids are derived from the metrics' vCPU count, not from per-CPU objects: a count of 2
	 * gives numbers 0 and 1 and the ids "xenVcpu#v1-cpu0" and "xenVcpu#v1-cpu1", listed in the
	 * set's iteration order. A count of 0 gives no relation line and no records.
	 */
	private void dumpVmCpus(VmRecord vm, BufferedWriter buffWriter)	throws IOException {

		try {
			//get vm metrics
			VMMetrics vmMetrics = vm.getVm().getRecord(session.getConnection()).metrics;
			//get vcpu numbers
			long vcpuNumber = vmMetrics.getVCPUsNumber(session.getConnection());
			Set <Long> vCpuNumbers = new HashSet<Long>();
			for(long i=0;i<vcpuNumber;i++){
				vCpuNumbers.add(i);
			}

			if(vmMetrics != null){
				String vcpuList = "";

				gatherVcpuData(vCpuNumbers,vm);
				for (Long i : vCpuNumbers) {
					vcpuList+= "xenVcpu#" + vm.getUuid()+ "-" + "cpu"+ i.toString() + ",";
				}

				if (!vcpuList.isEmpty()) {
					if (inMemory) {
						output += "\nr:" + vcpuList.substring(0,vcpuList.length() - 1);
					} else {
						buffWriter.append("\nr:"+ vcpuList.substring(0,vcpuList.length() - 1));
						buffWriter.flush();
					}
				}
			}

		} catch (Exception ex) {

			ProbeLogger.getLogger().error("Exception in DumpVmCPU : %s",CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Queues minimal vCPU records (id and name only) in cpuBuffer, using the same ids dumpVmCpus
	 * lists.
	 */
	private void gatherVcpuData(Set <Long> vCpuNumbers,VmRecord vm){
		for (Long i : vCpuNumbers) {
			String cpuName = "cpu" + i.toString();
			cpuBuffer += "\nR:" + "xenVcpu#" + vm.getUuid() + "-" + cpuName;
			cpuBuffer += "\na:" + "name=" + vm.getNameLabel() + "-" + cpuName;
		}

	}

	/**
	 * SRs are read from the whole pool through SR.getAllRecords rather than through hosts, so each
	 * SR is written once even when several hosts relate to it. For each valid SR the method writes
	 * the record and attributes, then a VDI relation line and a PBD relation line.
	 */
	private void dumpSrs(BufferedWriter buffWriter) throws IOException {
		try{
		for (SR sr : SR.getAllRecords(session.getConnection()).keySet()){
			if(isValidRef(sr.toWireString())){
				Long physicalUtilization = 0L; //dummy initial value
				Long physicalSize = 0L; //dummy initial value
					if(inMemory){
						output += "\nR:" + "xenSr#" + sr.getUuid(session.getConnection());
						output += "\na:" + "name=" + sr.getNameLabel(session.getConnection());
						output += "\na:" + "nameDescription=" + sr.getNameDescription(session.getConnection());
						output += "\na:" + "allowedOperations=" + sr.getAllowedOperations(session.getConnection()).toString();
						output += "\na:" + "virtualAllocation=" + sr.getVirtualAllocation(session.getConnection());
							physicalUtilization = sr.getPhysicalUtilisation(session.getConnection());
							// A negative value is written as 0, e.g. -1 becomes
							// "physicalUtilisation=0". The same applies to physicalSize below.
							if(physicalUtilization < 0) physicalUtilization = 0L;
						output += "\na:" + "physicalUtilisation=" +physicalUtilization;
							physicalSize = sr.getPhysicalSize(session.getConnection());
							if(physicalSize < 0) physicalSize = 0L;
						output += "\na:" + "physicalSize=" + physicalSize;
						output += "\na:" + "type=" + sr.getType(session.getConnection());
						output += "\na:" + "shared=" + sr.getShared(session.getConnection());
						// localCacheEnabled is written only for API versions above 5.5.
						if(session.getApiVersion() > 5.5 ){
							output += "\na:" + "localCacheEnabled=" + sr.getLocalCacheEnabled(session.getConnection());
						}

					}else{
						buffWriter.append("\nR:" + "xenSr#" + sr.getUuid(session.getConnection()));
						buffWriter.append("\na:" + "name=" +  sr.getNameLabel(session.getConnection()));
						buffWriter.append("\na:" + "nameDescription=" + sr.getNameDescription(session.getConnection()));
						buffWriter.append("\na:" + "allowedOperations=" + sr.getAllowedOperations(session.getConnection()).toString());
						buffWriter.append("\na:" + "virtualAllocation=" + sr.getVirtualAllocation(session.getConnection()));
							physicalUtilization = sr.getPhysicalUtilisation(session.getConnection());
							if(physicalUtilization < 0) physicalUtilization = 0L;
						buffWriter.append("\na:" + "physicalUtilisation=" + physicalUtilization);
							physicalSize = sr.getPhysicalSize(session.getConnection());
							if(physicalSize < 0) physicalSize = 0L;
						buffWriter.append("\na:" + "physicalSize=" + physicalSize);
						buffWriter.append("\na:" + "type=" + sr.getType(session.getConnection()));
						buffWriter.append("\na:" + "shared=" + sr.getShared(session.getConnection()));
						if(session.getApiVersion() > 5.5 ){
							buffWriter.append("\na:" + "localCacheEnabled=" + sr.getLocalCacheEnabled(session.getConnection()));
						}
						buffWriter.flush();
					}

					// Each valid VDI is queued as a record in vdiBuffer and listed by
					// "xenVdi#<uuid>" in this SR's relation line.
					Set<VDI> vdis = sr.getVDIs(session.getConnection());
					if(vdis != null){
						Iterator<VDI> it = vdis.iterator();

						String vdiList = "";
						while(it.hasNext()){
							VDI vdi = it.next();
							if(isValidRef(vdi.toWireString())){
								gatherVdiData(vdi,sr);
								vdiList += "xenVdi#" + vdi.getUuid(session.getConnection()) + ",";
							}
						}
						if (!vdiList.isEmpty()) {
							if (inMemory) {
								output += "\nr:" + vdiList.substring(0,vdiList.length() - 1);
							} else {
								buffWriter.append("\nr:"+ vdiList.substring(0,vdiList.length() - 1));
								buffWriter.flush();
							}
						}
					}

					// Lists the attached PBDs of the SR that have a valid reference, as host PBD
					// records are only produced for those.
					Set<PBD> pbds = sr.getPBDs(session.getConnection());
					if(pbds != null){

						Iterator<PBD> it = pbds.iterator();

						String pbdList = "";
						while(it.hasNext()){
							PBD pbd = it.next();
							if(pbd != null && isValidRef(pbd.toWireString())
									&& pbd.getCurrentlyAttached(session.getConnection())){
								pbdList += "xenPbd#" + pbd.getUuid(session.getConnection()) + ",";
							}
						}
						if (!pbdList.isEmpty()) {
							if (inMemory) {
								output += "\nr:" + pbdList.substring(0,pbdList.length() - 1);
							} else {
								buffWriter.append("\nr:"+ pbdList.substring(0,pbdList.length() - 1));
								buffWriter.flush();
							}
						}

					}

				}
			}

		} catch (Exception ex) {

			ProbeLogger.getLogger().error(
					"Exception in WriteSRRelationShips : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}


	}


	/**
	 * The name joins the SR and VDI name labels, and physicalUtilisation is clamped at 0 like the
	 * SR value. The VDI's own "r:" line of attached VBDs is placed in the buffer right after its
	 * attributes, because the whole VDI block is emitted later as one unit.
	 */
	private void gatherVdiData(VDI vdi, SR sr){
		try {
			if(vdi!=null){
				Long physicalUtilization = 0L;
				vdiBuffer += "\nR:" + "xenVdi#" + vdi.getUuid(session.getConnection());
				vdiBuffer += "\na:" + "name=" + sr.getNameLabel(session.getConnection()) + "-" + vdi.getNameLabel(session.getConnection()) ;

				vdiBuffer += "\na:" + "nameDescription=" + vdi.getNameDescription(session.getConnection());
				vdiBuffer += "\na:" + "virtualSize=" + vdi.getVirtualSize(session.getConnection());
				vdiBuffer += "\na:" + "type=" + vdi.getType(session.getConnection());
				vdiBuffer += "\na:" + "sharable=" + vdi.getSharable(session.getConnection());
				vdiBuffer += "\na:" + "readonly=" + vdi.getReadOnly(session.getConnection());
				vdiBuffer += "\na:" + "location=" + vdi.getLocation(session.getConnection());
				physicalUtilization = vdi.getPhysicalUtilisation(session.getConnection());
				if(physicalUtilization < 0) physicalUtilization = 0L;
				vdiBuffer += "\na:" + "physicalUtilisation=" + physicalUtilization;
				vdiBuffer += "\na:" + "storageLock=" + vdi.getStorageLock(session.getConnection());
				Set<VBD> vbds = vdi.getVBDs(session.getConnection());
				if(vbds!=null){
					Iterator<VBD> it = vbds.iterator();
					String vbdList = "";
					while(it.hasNext()){
						VBD vbd = it.next();
						if(vbd!=null && vbd.getCurrentlyAttached(session.getConnection())){
							// Builds "xenVbd#<vmUuid>-<device>" from the VBD's VM, the same form
							// dumpVmVbds uses for VBD records. VBDs are filtered here on
							// attachment only.
							vbdList += "xenVbd#" + vbd.getVM(session.getConnection()).getUuid(session.getConnection()) + "-" +  vbd.getDevice(session.getConnection()) + ",";
						}

					}
					if(!vbdList.isEmpty()){
						vdiBuffer+="\nr:" +vbdList.substring(0,vbdList.length() - 1);
					}

				}

			}
		} catch (Exception ex) {

			ProbeLogger.getLogger().error("Exception in GatherVDIData : %s",CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}


	/**
	 * Emits the queued VDI records, each with its VBD relations, and empties the buffer.
	 */
	private void writeVdiData(BufferedWriter buffWriter) throws IOException {
		if (!vdiBuffer.isEmpty()) {
			if (inMemory){
			output += vdiBuffer;
			}else {
				buffWriter.append(vdiBuffer);
				buffWriter.flush();
			}
			vdiBuffer = "";
		}
	}


	/**
	 * The header starts and ends with a "%meta" line around the probe fields, and a "t:" line
	 * follows with the current UTC time from CommonUtils. After the hosts, VMs and SRs, the queued
	 * child records follow in a fixed order: CPUs and vCPUs, PBDs, PIFs, SRs, VDIs, VBDs, then
	 * VIFs.
	 */
	private void dumpProbeConfMetaData(BufferedWriter buffWriter) throws IOException {
		ProbeLogger.getLogger().info("CConfigDataDumper::DumpProbeConfMetaData ...start");
		try {

			if (!fileExists) { // adds the meta info only if the file does not exist yet
				if (inMemory) {
					output += "%meta\n";
					output += "probe_id:" + probeSite + "_" + probeServer + "_" + probeInstance+"\n";
					output += "probe_type:" + "XenServer" + "\n";
					output += "probe_site:" + probeSite + "\n";
					output += "probe_server:" + probeServer + "\n";
					output += "probe_version:" + probeVersion + "\n";
					output += "%meta\n";
					output += "t:" + CommonUtils.getTime(TimeZone.getTimeZone("UTC")) + "\n";
				} else {
					// In file mode the same header is written, but newLine uses the platform line
					// separator, whereas the in-memory text always uses "\n".
					buffWriter.write("%meta");
					buffWriter.newLine();
					buffWriter.write("probe_id:" + probeSite + "_" + probeServer+ "_" + probeInstance);
					buffWriter.newLine();
					buffWriter.write("probe_type:" + "XenServer");
					buffWriter.newLine();
					buffWriter.write("probe_site:" + probeSite);
					buffWriter.newLine();
					buffWriter.write("probe_server:" + probeServer);
					buffWriter.newLine();
					buffWriter.write("probe_version:" + probeVersion);
					buffWriter.newLine();
					buffWriter.write("%meta");
					buffWriter.newLine();
					buffWriter.write("t:"
							+ CommonUtils.getTime(TimeZone.getTimeZone("UTC")));
					buffWriter.newLine();
					buffWriter.flush();
				}
			}
			dumpHosts(buffWriter); // config data for hosts
			dumpVms(buffWriter); // config data for vms
			dumpSrs(buffWriter); // config data for srs
			writeHostCpuData(buffWriter); // config data for host cpu
			writePbdData(buffWriter); // config data for pbd
			writePifData(buffWriter); // config data for pif
			writeSrBuffer(buffWriter); // config data for sr
			writeVdiData(buffWriter); // config data for vdi
			// VBD and VIF records come last, after the VDI records.
			writeVbdData(buffWriter);
			writeVifData(buffWriter);

			if (!inMemory)
				buffWriter.flush();

			ProbeLogger.getLogger().info("CConfigDataDumper::DumpProbeConfMetaData ...end");
		} catch (Exception ex) {
			// Failures from the dump methods arrive here already wrapped, so they are logged a
			// second time and wrapped again before reaching runCollection.
			ProbeLogger.getLogger().error(
					"Cascaded Exception in DumpProbeConfMetaData : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Emits srBuffer and empties it, in the same way as the other write methods.
	 */
	private void writeSrBuffer(BufferedWriter buffWriter) throws IOException {
		if (!srBuffer.isEmpty()) {
			if (inMemory){
				output += srBuffer;
			} else {
				buffWriter.append(srBuffer);
				buffWriter.flush();
			}
			srBuffer = "";
		}
	}


}
