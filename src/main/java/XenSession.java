import com.xensource.xenapi.Connection;
import com.xensource.xenapi.Session;

import java.io.IOException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A logged-in connection to a XenServer pool.
 */
public class XenSession {

	private Connection connection = null;
	private double apiVersion = 0;

	public XenSession(String url, String username, String password)
			throws IOException, XmlRpcException {

		connection = new Connection(new URL(url));
		Session session = Session.loginWithPassword(connection, username, password);
		// The XenServer release of the host that the session is on: "6.2.0" gives 6.2.
		String[] release = session.getThisHost(connection).getSoftwareVersion(connection)
				.get("product_version").split("\\.");
		apiVersion = Double.parseDouble(release[0] + "." + release[1]);
	}

	public Connection getConnection() {
		return connection;
	}

	public double getApiVersion() {
		return apiVersion;
	}
}
