/*
 * Reads every host with its record in one Host.getAllRecords call into a list that the inner
 * cursors walk by index. collect must run before a cursor is used, and running it again appends
 * the hosts a second time. A failure is logged with its trace and rethrown unchecked.
 */
import com.xensource.xenapi.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads every host of the pool, each with its record, for a cursor to walk.
 */
public class HostRecordCollector {

	private XenSession session = null;
	private List<HostRecord> hosts = new ArrayList<HostRecord>();

	public HostRecordCollector(XenSession _session) {
		session = _session;
	}

	public void collect() {
		try {
			for (Map.Entry<Host, Host.Record> entry : Host.getAllRecords(
					session.getConnection()).entrySet()) {
				hosts.add(new HostRecord(entry.getKey(), entry.getValue()));
			}
		} catch (Exception ex) {
			ProbeLogger.getLogger().error("Exception in CollectHosts : %s",
					CommonUtils.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
	}

	public HostCursor cursor() {
		return new HostCursor();
	}

	public class HostCursor {

		private int position = 0;

		public void reset() {
			position = 0;
		}

		public boolean atEnd() {
			return position >= hosts.size();
		}

		public HostRecord current() {
			// Check atEnd first, since reading past the end makes get throw
			// IndexOutOfBoundsException.
			return hosts.get(position);
		}

		public void next() {
			position++;
		}
	}
}
