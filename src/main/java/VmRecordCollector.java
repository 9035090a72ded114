import com.xensource.xenapi.VM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads every VM of the pool that is not a template, control domains included, each with its
 * record, for a cursor to walk.
 */
public class VmRecordCollector {

	private XenSession session = null;
	private List<VmRecord> vms = new ArrayList<VmRecord>();

	public VmRecordCollector(XenSession _session) {
		session = _session;
	}

	public void collect() {
		try {
			for (Map.Entry<VM, VM.Record> entry : VM.getAllRecords(
					session.getConnection()).entrySet()) {
				if (!entry.getValue().isATemplate) {
					vms.add(new VmRecord(entry.getKey(), entry.getValue()));
				}
			}
		} catch (Exception ex) {
			ProbeLogger.getLogger().error("Exception in CollectVms : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}

	public VmCursor cursor() {
		return new VmCursor();
	}

	public class VmCursor {

		private int position = 0;

		public void reset() {
			position = 0;
		}

		public boolean atEnd() {
			return position >= vms.size();
		}

		public VmRecord current() {
			return vms.get(position);
		}

		public void next() {
			position++;
		}
	}
}
