import com.xensource.xenapi.VBD;
import com.xensource.xenapi.VIF;
import com.xensource.xenapi.VM;

import java.util.Set;

/**
 * One VM of the pool with the record read for it.
 */
public class VmRecord {

	private VM vm = null;
	private VM.Record record = null;

	public VmRecord(VM _vm, VM.Record _record) {
		vm = _vm;
		record = _record;
	}

	public VM getVm() {
		return vm;
	}

	public String getUuid() {
		return record.uuid;
	}

	public String getNameLabel() {
		return record.nameLabel;
	}

	public Set<VBD> getVbds() {
		return record.VBDs;
	}

	public Set<VIF> getVifs() {
		return record.VIFs;
	}
}
