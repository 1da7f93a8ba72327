/*
 * Stand-in for the fleet's SOAP 1.1 web services (the real server can't be had here):
 * AuthenticationService (Login) and UtilityService (GetClosestDevicesJSON, Event), answered from
 * the users and devices in a small data file. Runs with the JDK alone:
 *     java stubs/fleetserver/FleetServer.java 8181 [stubs/fleetserver/fleet.txt]
 * It listens on 127.0.0.1 only.
 */
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Unlike Google Maps' MarkerOptions, this class has no getters.
 */
public class FleetServer {

	public static final String DEFAULT_DATA = "stubs/fleetserver/fleet.txt";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String AUTH_NS = "http://asp.net/ApplicationServices/v200";
	private static final String UTILITY_NS = "http://tempuri.org/";
	private static final String COOKIE = ".ASPXAUTH";

	/** A fleet device, as the data file gives it and as Event moves it. */
	static class Device {
		String id, phoneNo, name, group, ignition, status, lastTime, location;
		int companyId, subfleetId;
		double xLong, yLat, course, distance;
	}

	private final Map<String, String> users = new HashMap<String, String>();
	private final List<Device> devices = new ArrayList<Device>();
	/** Session tokens given at login, used only within the synchronized handle. */
	private final List<String> sessions = new ArrayList<String>();
	/** Each event recorded, as the line that was printed for it. */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public FleetServer(int port, String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("user")) {
				users.put(f[1], f[2]);
			} else if (f[0].equals("device")) {
				Device d = new Device();
				d.id = f[1];
				d.phoneNo = f[2];
				d.name = f[3];
				d.companyId = Integer.parseInt(f[4]);
				d.subfleetId = Integer.parseInt(f[5]);
				d.group = f[6];
				d.xLong = Double.parseDouble(f[7]);
				d.yLat = Double.parseDouble(f[8]);
				d.course = Double.parseDouble(f[9]);
				d.ignition = f[10];
				d.status = f[11];
				d.lastTime = f[12];
				d.location = f[13];
				devices.add(d);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/AuthenticationService.svc", exchange -> handle(exchange, true));
		server.createContext("/UtilityService.svc", exchange -> handle(exchange, false));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange, boolean authentication) throws IOException {
		int status = 200;
		String body;
		try {
			Element call = readCall(exchange.getRequestBody().readAllBytes());
			Map<String, String> p = new HashMap<String, String>();
			for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					p.put(n.getLocalName(), n.getTextContent());
				}
			}
			String method = call.getLocalName();
			if (authentication && method.equals("Login")) {
				boolean ok = p.get("password") != null && p.get("password").equals(users.get(p.get("username")));
				if (ok) {
					String token = UUID.randomUUID().toString();
					sessions.add(token);
					exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; path=/; HttpOnly");
				}
				body = reply(AUTH_NS, "Login", "LoginResult", String.valueOf(ok));
			} else if (authentication) {
				throw new IllegalArgumentException("Unknown method " + method);
			} else {
				checkSession(exchange.getRequestHeaders().getFirst("Cookie"));
				if (method.equals("GetClosestDevicesJSON")) {
					body = reply(UTILITY_NS, method, "GetClosestDevicesJSONResult", "0", "Result", closestDevices(p));
				} else if (method.equals("Event")) {
					body = reply(UTILITY_NS, method, "EventResult", event(p));
				} else {
					throw new IllegalArgumentException("Unknown method " + method);
				}
			}
		} catch (Exception e) {
			status = 500;
			body = envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></s:Fault>");
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The method element of the request's SOAP Body. */
	private static Element readCall(byte[] request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
		Node body = root.getElementsByTagNameNS(ENV, "Body").item(0);
		for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("No method in the SOAP Body");
	}

	private void checkSession(String cookie) {
		String token = null;
		if (cookie != null && cookie.startsWith(COOKIE + "=")) {
			token = cookie.substring(COOKIE.length() + 1).split(";")[0];
		}
		if (!sessions.contains(token)) {
			throw new IllegalStateException("Not logged in");
		}
	}

	/** The devices of the company (and subfleet and group) within the radius, nearest first. */
	private String closestDevices(Map<String, String> p) {
		int company = Integer.parseInt(p.get("CompanyID"));
		int subfleet = Integer.parseInt(p.get("SubfleetID"));
		String group = p.get("Group") == null ? "" : p.get("Group");
		double lon = Double.parseDouble(p.get("Longitude"));
		double lat = Double.parseDouble(p.get("Latitude"));
		double radius = Double.parseDouble(p.get("Radio"));
		int max = Integer.parseInt(p.get("MaxDeviceCount"));
		int unit = Integer.parseInt(p.get("MeasureUnit"));
		List<Device> found = new ArrayList<Device>();
		for (Device d : devices) {
			d.distance = distanceKm(lat, lon, d.yLat, d.xLong) * (unit == 1 ? 1 / 1.609344 : unit == 3 ? 1000 : 1);
			if (d.companyId == company && d.subfleetId == subfleet && (group.isEmpty() || group.equals(d.group))
					&& d.distance <= radius) {
				found.add(d);
			}
		}
		found.sort(Comparator.comparingDouble(d -> d.distance));
		if (found.isEmpty() || max <= 0) {
			return "[{}]";
		}
		StringBuilder json = new StringBuilder("[");
		for (Device d : found.subList(0, Math.min(max, found.size()))) {
			json.append(json.length() > 1 ? "," : "").append("{\"ID\":").append(d.id)
					.append(",\"PhoneNo\":").append(quote(d.phoneNo)).append(",\"Name\":").append(quote(d.name))
					.append(",\"CompanyID\":").append(d.companyId).append(",\"SubfleetID\":").append(d.subfleetId)
					.append(",\"Group\":").append(quote(d.group)).append(",\"xLong\":").append(d.xLong)
					.append(",\"yLat\":").append(d.yLat).append(",\"Course\":").append(d.course)
					.append(",\"Ignition\":").append(quote(d.ignition)).append(",\"Distance\":").append(d.distance)
					.append(",\"Status\":").append(quote(d.status)).append(",\"LastTime\":").append(quote(d.lastTime))
					.append(",\"Location\":").append(quote(d.location)).append('}');
		}
		return json.append(']').toString();
	}

	/** Records the event and moves its device there; -2 when the device is not known. */
	private String event(Map<String, String> p) {
		for (Device d : devices) {
			if (d.id.equals(p.get("DeviceID"))) {
				d.xLong = Double.parseDouble(p.get("Longitude"));
				d.yLat = Double.parseDouble(p.get("Latitude"));
				d.lastTime = p.get("AlarmDateTime");
				String line = "EVENT device=" + d.id + " code=" + Integer.parseInt(p.get("EventCode")) + " lon=" + d.xLong
						+ " lat=" + d.yLat + " speed=" + p.get("Speed") + " heading=" + p.get("Heading") + " time="
						+ d.lastTime + " status=" + p.get("StatusData");
				System.out.println(line);
				events.add(line);
				return "0";
			}
		}
		return "-2";
	}

	/** Great-circle distance in kilometres. */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
	}

	private static String reply(String namespace, String method, String... namesAndValues) {
		StringBuilder xml = new StringBuilder("<" + method + "Response xmlns=\"" + namespace + "\">");
		for (int i = 0; i < namesAndValues.length; i += 2) {
			xml.append('<').append(namesAndValues[i]).append('>').append(escape(namesAndValues[i + 1]))
					.append("</").append(namesAndValues[i]).append('>');
		}
		return envelope(xml.append("</").append(method).append("Response>").toString());
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + ENV + "\"><s:Body>" + body
				+ "</s:Body></s:Envelope>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		FleetServer server = new FleetServer(args.length > 0 ? Integer.parseInt(args[0]) : 8181,
				args.length > 1 ? args[1] : DEFAULT_DATA);
		System.out.println("Fleet server stand-in on 127.0.0.1:" + server.getPort());
	}
}
