/*
 * Converts between java.util.Date and xsd:dateTime text for a ksoap2 envelope. After register, the
 * envelope calls readInstance when it parses an xsd:dateTime element and writeInstance when it
 * writes a Date.
 */
package com.ellevo.mobilenet.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Lets a SOAP envelope write and read xsd:dateTime values.
 */
public class MarshalDate implements Marshal {

	/**
	 * The pattern requires milliseconds and a zone. XXX writes Z for UTC or an offset such as
	 * -05:00, so text lacking the literal dot and fraction fails with a ParseException.
	 */
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	@Override
	public Object readInstance(String text) throws ParseException {
		// A new formatter is built per call because SimpleDateFormat keeps mutable state.
		// Locale.US keeps the digits ASCII whatever the device locale is.
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text);
	}

	@Override
	public String writeInstance(Object instance) {
		return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format((Date) instance);
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapSerializationEnvelope.XSD, "dateTime", Date.class, this);
	}
}
