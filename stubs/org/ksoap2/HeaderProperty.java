/* Stand-in for ksoap2 (not served by any registry here): an HTTP header, sent or received. */
package org.ksoap2;

public class HeaderProperty {

	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
