/*
 * Parses the inventory once, in the constructor, into class, ref and field maps, keeping each
 * field as ready-made value XML. start serves these maps over HTTP. handle reads each call's
 * method and params, and the synchronized answer builds a Success or Failure struct that handle
 * wraps in a methodResponse.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A stand-in for a XenServer pool, not XenServer itself: it speaks XenAPI's XML-RPC over HTTP on a
 * loopback port and answers from an inventory file. Each element under the inventory's root is
 * an object: its tag is the XenAPI class, its "ref" attribute the object's reference, and each
 * child a field, whose content is the field's XML-RPC value as it goes on the wire.
 *
 * Answers session.login_with_password, session.get_this_host (the first host of the inventory),
 * session.logout, and for any class get_all_records, get_record and get_<field>.
 *
 * Run: java stubs/XenStandIn.java PORT INVENTORY USER PASSWORD
 */
public class XenStandIn {

	// key : class, value : (key : ref, value : (key : field, value : its <value> element)).
	private final Map<String, Map<String, Map<String, String>>> objects = new LinkedHashMap<>();
	private final String username;
	private final String password;
	private int sessions = 0;

	public XenStandIn(String inventoryPath, String _username, String _password) throws Exception {
		username = _username;
		password = _password;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(inventoryPath));
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		for (Element object : children(doc.getDocumentElement())) {
			Map<String, String> fields = new LinkedHashMap<>();
			for (Element field : children(object)) {
				String name = field.getTagName();
				StringWriter value = new StringWriter();
				transformer.transform(new DOMSource(doc.renameNode(field, null, "value")),
						new StreamResult(value));
				fields.put(name, value.toString());
			}
			objects.computeIfAbsent(object.getTagName(), k -> new LinkedHashMap<>())
					.put(object.getAttribute("ref"), fields);
		}
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("XenServer stand-in listening on 127.0.0.1:" + args[0]);
	}

	/**
	 * Serves the inventory on the loopback port given (0 picks a free one) until stopped.
	 */
	public static HttpServer start(int port, String inventoryPath, String username,
			String password) throws Exception {
		XenStandIn standIn = new XenStandIn(inventoryPath, username, password);
		// Without it each small answer waits on a delayed ACK.
		System.setProperty("sun.net.httpserver.nodelay", "true");
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", standIn::handle);
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Document call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody());
			String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
			NodeList paramList = call.getElementsByTagName("param");
			String[] params = new String[paramList.getLength()];
			for (int i = 0; i < params.length; i++) {
				params[i] = paramList.item(i).getTextContent();
			}
			answer = answer(method, params);
		} catch (Exception ex) {
			answer = failure("INTERNAL_ERROR", String.valueOf(ex));
		}
		byte[] body = ("<?xml version=\"1.0\"?><methodResponse><params><param>" + answer
				+ "</param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(String method, String[] params) {
		int dot = method.indexOf('.');
		String className = dot < 0 ? method : method.substring(0, dot);
		String call = method.substring(dot + 1);
		if (method.equals("session.login_with_password")) {
			if (params.length < 2 || !params[0].equals(username) || !params[1].equals(password)) {
				return failure("SESSION_AUTHENTICATION_FAILED", params.length > 0 ? params[0] : "");
			}
			return success(text("OpaqueRef:session-" + ++sessions));
		}
		// Every session gets the inventory's first host here, while XenServer gives the host that
		// the session was opened on.
		if (method.equals("session.get_this_host")) {
			return success(text(objects.get("host").keySet().iterator().next()));
		}
		if (method.equals("session.logout")) {
			return success(text(""));
		}
		// No call after login checks params[0], so any session reference works, even after logout;
		// XenServer answers SESSION_INVALID to an unknown or logged-out session.
		Map<String, Map<String, String>> ofClass = objects.get(className);
		if (ofClass == null) {
			return failure("MESSAGE_METHOD_UNKNOWN", method);
		}
		if (call.equals("get_all_records")) {
			Map<String, String> records = new LinkedHashMap<>();
			for (Map.Entry<String, Map<String, String>> object : ofClass.entrySet()) {
				records.put(object.getKey(), struct(object.getValue()));
			}
			return success(struct(records));
		}
		Map<String, String> fields = params.length < 2 ? null : ofClass.get(params[1]);
		if (fields == null) {
			return failure("HANDLE_INVALID", className, params.length < 2 ? "" : params[1]);
		}
		if (call.equals("get_record")) {
			return success(struct(fields));
		}
		if (call.startsWith("get_") && fields.containsKey(call.substring(4))) {
			return success(fields.get(call.substring(4)));
		}
		return failure("MESSAGE_METHOD_UNKNOWN", method);
	}

	private static String struct(Map<String, String> fields) {
		StringBuilder members = new StringBuilder();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			members.append(member(field.getKey(), field.getValue()));
		}
		return "<value><struct>" + members + "</struct></value>";
	}

	private static String member(String name, String value) {
		return "<member><name>" + escape(name) + "</name>" + value + "</member>";
	}

	private static String text(String value) {
		return "<value>" + escape(value) + "</value>";
	}

	private static String success(String value) {
		return "<value><struct>" + member("Status", text("Success")) + member("Value", value)
				+ "</struct></value>";
	}

	private static String failure(String... description) {
		StringBuilder values = new StringBuilder();
		for (String part : description) {
			values.append(text(part));
		}
		return "<value><struct>" + member("Status", text("Failure"))
				+ member("ErrorDescription", "<value><array><data>" + values + "</data></array></value>")
				+ "</struct></value>";
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Iterable<Element> children(Element parent) {
		List<Element> elements = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}
}
