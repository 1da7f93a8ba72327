/* Stand-in for ksoap2 (not served by any registry here): turns values of one XML schema type to
 * and from their text. */
package org.ksoap2.serialization;

public interface Marshal {

	Object readInstance(String text) throws Exception;

	String writeInstance(Object instance);

	void register(SoapSerializationEnvelope envelope);
}
