/* Stand-in for ksoap2 (not served by any registry here): a SOAP 1.1 envelope's bodies. */
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/** Written as the soap:encodingStyle of the request's body, when set. */
	public String encodingStyle;
	/** The request's method call. */
	public Object bodyOut;
	/** The reply: a SoapObject, or a SoapFault. */
	public Object bodyIn;

	/** Only SOAP 1.1 (VER11) is written. */
	public SoapEnvelope(int version) {
	}
}
