import com.xensource.xenapi.Host;
import com.xensource.xenapi.HostCpu;
import com.xensource.xenapi.PBD;
import com.xensource.xenapi.PIF;
import com.xensource.xenapi.SR;
import com.xensource.xenapi.VM;

import java.util.Set;

/**
 * One host of the pool with the record read for it.
 */
public class HostRecord {

	private Host host = null;
	private Host.Record record = null;

	public HostRecord(Host _host, Host.Record _record) {
		host = _host;
		record = _record;
	}

	public Host getHost() {
		return host;
	}

	public String getUuid() {
		return record.uuid;
	}

	public String getHostname() {
		return record.hostname;
	}

	public String getNameLabel() {
		return record.nameLabel;
	}

	public Set<HostCpu> getHostCpus() {
		return record.hostCPUs;
	}

	public Set<VM> getVms() {
		return record.residentVMs;
	}

	public Set<PBD> getPbds() {
		return record.PBDs;
	}

	public Set<PIF> getPifs() {
		return record.PIFs;
	}

	// The SR where the host keeps suspend images (suspend_image_sr); OpaqueRef:NULL when unset.
	public SR getSr() {
		return record.suspendImageSr;
	}
}
