/*
 * Converts between Double and xsd:double text for a ksoap2 envelope. readInstance throws
 * NumberFormatException on text Double.valueOf rejects, and writeInstance uses toString, so 1.0E10
 * is written in exponent form.
 */
package com.ellevo.mobilenet.utils;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Lets a SOAP envelope write and read xsd:double values.
 */
public class MarshalDouble implements Marshal {

	@Override
	public Object readInstance(String text) {
		return Double.valueOf(text);
	}

	@Override
	public String writeInstance(Object instance) {
		return instance.toString();
	}

	@Override
	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapSerializationEnvelope.XSD, "double", Double.class, this);
	}
}
