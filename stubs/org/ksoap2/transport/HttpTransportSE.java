/* Stand-in for ksoap2 (not served by any registry here): posts a SOAP 1.1 envelope over HTTP and
 * reads the reply into it. */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

	private final String url;
	/** Keeps requestDump and responseDump. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	/**
	 * Posts the envelope's request with the SOAPAction and the given headers (which may be null),
	 * reads the reply into envelope.bodyIn and returns the reply's headers.
	 */
	public List<HeaderProperty> call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
			throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);
		requestDump = debug ? new String(request, StandardCharsets.UTF_8) : null;

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null) {
				for (HeaderProperty header : headers) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			// A SOAP Fault comes with status 500 and is read like any reply.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + connection.getResponseCode() + " with no reply");
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				reply.write(buffer, 0, n);
			}
			in.close();
			responseDump = debug ? reply.toString("UTF-8") : null;

			List<HeaderProperty> replyHeaders = new ArrayList<HeaderProperty>();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				for (String value : header.getValue()) {
					replyHeaders.add(new HeaderProperty(header.getKey(), value));
				}
			}
			envelope.parse(new ByteArrayInputStream(reply.toByteArray()));
			return replyHeaders;
		} finally {
			connection.disconnect();
		}
	}
}
