/* Stand-in for ksoap2 (not served by any registry here): writes a SoapObject as a SOAP 1.1
 * request and reads the reply back into SoapObjects, SoapPrimitives or a SoapFault. */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes the SoapObject in bodyOut as a SOAP 1.1 request string and parses a reply into bodyIn,
 * which getResponse unwraps; marshals from addMapping serve both ways, found by class when writing
 * and by the xsi:type name when reading.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** .NET style: the parameters are qualified by the method's namespace. */
	public boolean dotNet;
	/** Leaves out the xsi:type of each parameter. */
	public boolean implicitTypes;

	private final Map<Class<?>, String> typeNames = new HashMap<Class<?>, String>();
	private final Map<Class<?>, Marshal> marshals = new HashMap<Class<?>, Marshal>();
	private final Map<String, Marshal> readers = new HashMap<String, Marshal>();

	public SoapSerializationEnvelope(int version) {
		super(version);
		typeNames.put(String.class, "string");
		typeNames.put(Integer.class, "int");
		typeNames.put(Long.class, "long");
		typeNames.put(Boolean.class, "boolean");
	}

	public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal) {
		typeNames.put(clazz, name);
		marshals.put(clazz, marshal);
		readers.put(name, marshal);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The reply's first property, or the fault that the server answered. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		SoapObject reply = (SoapObject) bodyIn;
		// With two or more properties this stub gives only the first, while ksoap2 gives a Vector
		// of them all.
		return reply == null || reply.properties.isEmpty() ? null : reply.getProperty(0);
	}

	/** The request document. A value whose type has no mapping is refused. */
	public String write() {
		SoapObject call = (SoapObject) bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI)
				.append("\" xmlns:xsd=\"").append(XSD).append("\"><soap:Body");
		if (encodingStyle != null) {
			xml.append(" soap:encodingStyle=\"").append(escape(encodingStyle)).append('"');
		}
		xml.append('>');
		String method = dotNet ? call.name : "n0:" + call.name;
		xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(call.namespace)).append("\">");
		for (PropertyInfo property : call.properties) {
			xml.append('<').append(property.name);
			if (property.value == null) {
				xml.append(" xsi:nil=\"true\"/>");
				continue;
			}
			String typeName = typeNames.get(property.value.getClass());
			if (typeName == null) {
				throw new IllegalArgumentException("No marshal for " + property.value.getClass().getName());
			}
			if (!implicitTypes) {
				xml.append(" xsi:type=\"xsd:").append(typeName).append('"');
			}
			Marshal marshal = marshals.get(property.value.getClass());
			String text = marshal == null ? property.value.toString() : marshal.writeInstance(property.value);
			xml.append('>').append(escape(text)).append("</").append(property.name).append('>');
		}
		return xml.append("</").append(method).append("></soap:Body></soap:Envelope>").toString();
	}

	/** Reads the reply document into bodyIn. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		while (!(parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName()))) {
			if (parser.next() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("No SOAP Body in the reply");
			}
		}
		parser.nextTag();
		if ("Fault".equals(parser.getName())) {
			SoapObject fault = readObject(parser);
			bodyIn = new SoapFault(fault.getPrimitivePropertySafelyAsString("faultstring"));
		} else {
			bodyIn = readObject(parser);
		}
	}

	/** Reads the element at the parser into a SoapObject, its child elements into properties. */
	private SoapObject readObject(XmlPullParser parser) throws IOException, XmlPullParserException {
		SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			PropertyInfo property = new PropertyInfo();
			property.name = parser.getName();
			String type = parser.getAttributeValue(XSI, "type");
			// A child that holds elements makes nextText throw here, while ksoap2 reads such a
			// child into a nested SoapObject.
			String text = parser.nextText();
			Marshal reader = type == null ? null : readers.get(type.substring(type.indexOf(':') + 1));
			try {
				property.value = reader == null ? new SoapPrimitive(text) : reader.readInstance(text);
			} catch (Exception e) {
				throw new XmlPullParserException("Unreadable " + type + ": " + text);
			}
			object.addProperty(property);
		}
		return object;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
