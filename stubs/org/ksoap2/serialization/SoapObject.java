/* Stand-in for ksoap2 (not served by any registry here): a SOAP call, or a reply element that
 * holds other elements, with its properties in order. */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	final String namespace;
	final String name;
	final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/** The text of the named property, or "" when there is none or it holds no text. */
	public String getPrimitivePropertySafelyAsString(String name) {
		for (PropertyInfo property : properties) {
			if (property.name.equals(name)) {
				return property.value instanceof SoapObject || property.value == null ? "" : property.value.toString();
			}
		}
		return "";
	}
}
