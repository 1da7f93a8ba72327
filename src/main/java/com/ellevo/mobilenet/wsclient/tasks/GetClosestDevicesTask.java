/*
 * Queries the server's UtilityService over SOAP 1.1 for the devices closest to a point. Callers
 * build the request with createRadarRequest and pass it to the task. performTaskInBackground posts
 * it to a URL made from the stored host and port, sending the stored session cookie, and maps the
 * reply to a single entry from its numeric result code to its Result string. A SOAP fault becomes
 * an exception.
 */
package com.ellevo.mobilenet.wsclient.tasks;

import android.content.Context;
import android.util.Log;

import com.ellevo.mobilenet.R;
import com.ellevo.mobilenet.utils.Constants;
import com.ellevo.mobilenet.utils.MarshalDouble;
import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.wsclient.AbstractProgressableAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GetClosestDevicesTask extends AbstractProgressableAsyncTask<SoapObject, HashMap<String, String>> {
	
	private final static String TAG = "GetClosestDevicesTask";
	private static final String WS_NAMESPACE = "http://tempuri.org/";
	private static final String WS_METHOD_NAME = "GetClosestDevicesJSON";	
	private static String WS_SOAPACTION = "http://tempuri.org/IUtilityService/GetClosestDevicesJSON";
	
	public GetClosestDevicesTask(Context c) {
		context = c;
	}
	/**
	 * Static, so each new task replaces it for every instance, and a background call uses
	 * whichever context was set last.
	 */
	private static Context context;

	/**
	 * Joins the stored host and port, or the Constants defaults when unset, into the
	 * UtilityService WSDL URL over plain HTTP; the port is stored as a string.
	 */
	private static String GetUtilService(Context context) {
		
		String ip = PreferenceHelper.getString(context, 
				context.getString(R.string.ip_key), Constants.DEFUALT_SERVER_IP);
		
		String port = PreferenceHelper.getString(context, 
				context.getString(R.string.port_key), String.valueOf(Constants.DEFUALT_PORT));
		try {
			return String.format("http://%s:%s/UtilityService.svc?wsdl", ip, port) ;
		} catch (Exception e) {
		}
		return "";

	}

	/**
	 * Adds the eight parameters in a fixed order, each with an explicit type; the names must match
	 * the server's GetClosestDevicesJSON parameters, and Longitude comes before Latitude.
	 */
	public static SoapObject createRadarRequest(
			int CompanyID,
			int SubfleetID,
			String Group,
			Double Longitude,
			Double Latitude,
			int Radio,
			int MaxDeviceCount, 
			int MeasureUnit			
			) {
		
	SoapObject request = new SoapObject(WS_NAMESPACE, WS_METHOD_NAME);

	PropertyInfo CompanyIDProp = new PropertyInfo();
	CompanyIDProp.setName("CompanyID");
	CompanyIDProp.setValue(CompanyID);
	CompanyIDProp.setType(Integer.class);
	request.addProperty(CompanyIDProp);
	
	PropertyInfo SubfleetIDProp = new PropertyInfo();
	SubfleetIDProp.setName("SubfleetID");
	SubfleetIDProp.setValue(SubfleetID);
	SubfleetIDProp.setType(Integer.class);
	request.addProperty(SubfleetIDProp);
	
	PropertyInfo GroupProp = new PropertyInfo();
	GroupProp.setName("Group");
	GroupProp.setValue(Group);
	GroupProp.setType(String.class);
	request.addProperty(GroupProp);

	PropertyInfo LongitudeProp = new PropertyInfo();
	LongitudeProp.setName("Longitude");
	LongitudeProp.setValue(Longitude);
	LongitudeProp.setType(Double.class);
	request.addProperty(LongitudeProp);
	
	PropertyInfo LatitudeProp = new PropertyInfo();
	LatitudeProp.setName("Latitude");
	LatitudeProp.setValue(Latitude);
	LatitudeProp.setType(Double.class);
	request.addProperty(LatitudeProp);
	
	PropertyInfo RadioProp = new PropertyInfo();
	RadioProp.setName("Radio");
	RadioProp.setValue(Radio);
	RadioProp.setType(Integer.class);
	request.addProperty(RadioProp);
	
	PropertyInfo MaxDeviceCountProp = new PropertyInfo();
	MaxDeviceCountProp.setName("MaxDeviceCount");
	MaxDeviceCountProp.setValue(MaxDeviceCount);
	MaxDeviceCountProp.setType(Integer.class);
	request.addProperty(MaxDeviceCountProp);
	
	PropertyInfo MeasureUnitProp = new PropertyInfo();
	MeasureUnitProp.setName("MeasureUnit");
	MeasureUnitProp.setValue(MeasureUnit);
	MeasureUnitProp.setType(Integer.class);
	request.addProperty(MeasureUnitProp);

	return request;
	}

	@Override
	protected HashMap<String, String> performTaskInBackground(SoapObject request) throws Exception {
		
		// In ksoap2, dotNet qualifies parameters with the namespace as .NET services expect, and
		// implicitTypes omits xsi:type attributes on the values.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
				
		((SoapSerializationEnvelope)envelope).implicitTypes = true;
		((SoapSerializationEnvelope)envelope).dotNet = true;
		((SoapSerializationEnvelope)envelope).encodingStyle = "http://www.w3.org/2001/XMLSchema";
		
		((SoapSerializationEnvelope)envelope).setOutputSoapObject(request);
		
		MarshalDouble md = new MarshalDouble();
		md.register(((SoapSerializationEnvelope)envelope));

		String WSDL_URL = GetUtilService(context);
		HttpTransportSE httpTransport = new HttpTransportSE(WSDL_URL);
		httpTransport.debug = true;

		// Sends the stored session value as a Cookie header; when nothing is stored, the header is
		// sent with an empty value.
		String SESSION_KEY = PreferenceHelper.getString(context, 
				context.getString(R.string.auth_key), "");

		HeaderProperty headerPropertyObj = new HeaderProperty("Cookie", 
				SESSION_KEY);
		List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
		headerList.add(headerPropertyObj);
		
		httpTransport.call(WS_SOAPACTION, envelope, headerList);

		// The request and response dumps are available only because debug was set to true on the
		// transport.
		Log.d(TAG, "HTTP REQUEST:\n" + httpTransport.requestDump);
		Log.d(TAG, "HTTP RESPONSE:\n" + httpTransport.responseDump);
		
		// Stays null, and is returned as null, when the body is neither a SoapObject nor a
		// SoapFault.
		HashMap<String, String> result = null;
        if (((SoapSerializationEnvelope)envelope).bodyIn instanceof SoapObject) 
        {
            SoapObject obj = (SoapObject)((SoapSerializationEnvelope)envelope).bodyIn;
            result = parseSOAPResponse (obj);            
        } 
        else if (((SoapSerializationEnvelope)envelope).bodyIn instanceof SoapFault) 
        {
            SoapFault soapFault = (SoapFault) ((SoapSerializationEnvelope)envelope).bodyIn;
            throw new Exception(soapFault.getMessage());
        }	
		return result;
	}	
		private HashMap<String, String> parseSOAPResponse (SoapObject response)
		{	
			// A result value that is missing or not an integer makes parseInt throw
			// NumberFormatException out of this method.
			int GetClosestDevicesJSONResult = Integer.parseInt(response.getPrimitivePropertySafelyAsString("GetClosestDevicesJSONResult"));
								
			String result = response.getPrimitivePropertySafelyAsString("Result");
			
			HashMap<String, String> responseResult = new HashMap<String, String>();
			// The code becomes the key; for example, code 0 with Result "[]" yields a map of "0"
			// to "[]".
			responseResult.put(new StringBuilder().append(GetClosestDevicesJSONResult).toString(), result);

            return responseResult;
		}

}
