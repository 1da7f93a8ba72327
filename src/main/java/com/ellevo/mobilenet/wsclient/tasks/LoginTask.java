/*
 * Logs in against the server's AuthenticationService over SOAP and keeps the session cookie.
 * createLoginRequest builds the Login call with username, password, an empty custom credential and
 * isPersistent true. performTaskInBackground posts it to a URL built from the stored host and
 * port. On a true reply it saves the Set-Cookie response header in preferences. The result is the
 * string "true" or "false", and a SOAP fault becomes an exception.
 */
package com.ellevo.mobilenet.wsclient.tasks;

import android.content.Context;
import android.util.Log;

import com.ellevo.mobilenet.R;
import com.ellevo.mobilenet.utils.Constants;
import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.wsclient.AbstractProgressableAsyncTask;

import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoginTask extends AbstractProgressableAsyncTask<SoapObject, String>{
	
	private final static String TAG = "LoginTask";
	private static final String WS_NAMESPACE = "http://asp.net/ApplicationServices/v200";
	private static final String WS_METHOD_NAME = "Login";	
	private static String WS_SOAPACTION = "http://asp.net/ApplicationServices/v200/AuthenticationService/Login";
	/**
	 * Static and shared by all instances; each run resets it to "false" before calling the server.
	 */
	private static String LOGIN = "false";
	private static Context context;
	
	public LoginTask(Context c) {
		// The application context is kept, rather than the caller's, so the static field does not
		// hold an activity; the last constructed task's context applies to all instances.
		context = c.getApplicationContext();
	}

	private static String GetLoginService(Context context) {
		
		String ip = PreferenceHelper.getString(context, 
				context.getString(R.string.ip_key), Constants.DEFUALT_SERVER_IP);
		
		String port = PreferenceHelper.getString(context, 
				context.getString(R.string.port_key), String.valueOf(Constants.DEFUALT_PORT));
		try {
			return String.format("http://%s:%s/AuthenticationService.svc?wsdl", ip, port) ;
		} catch (Exception e) {
		}
		return "";

	}

		public static SoapObject createLoginRequest(
				String username,
				String password) {
			
		SoapObject request = new SoapObject(WS_NAMESPACE, WS_METHOD_NAME);

		PropertyInfo UserNameProp = new PropertyInfo();
		UserNameProp.setName("username");
		UserNameProp.setValue(username);
		UserNameProp.setType(String.class);
		request.addProperty(UserNameProp);

		PropertyInfo PasswordProp = new PropertyInfo();
		PasswordProp.setName("password");
		PasswordProp.setValue(password);
		PasswordProp.setType(String.class);
		request.addProperty(PasswordProp);

		PropertyInfo CustomCredentialProp = new PropertyInfo();
		CustomCredentialProp.setName("customCredential");
		CustomCredentialProp.setValue("");
		CustomCredentialProp.setType(String.class);
		request.addProperty(CustomCredentialProp);

		PropertyInfo isPersistentProp = new PropertyInfo();
		isPersistentProp.setName("isPersistent");
		isPersistentProp.setValue(true);
		isPersistentProp.setType(Boolean.class);
		request.addProperty(isPersistentProp);
		return request;
		}
		
	@Override
	protected String performTaskInBackground(SoapObject request) throws Exception {
		
		LOGIN = "false";
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);

		((SoapSerializationEnvelope)envelope).dotNet = true;
		((SoapSerializationEnvelope)envelope).setOutputSoapObject(request);

		String WSDL_URL = GetLoginService(context);
		
		HttpTransportSE httpTransport = new HttpTransportSE(WSDL_URL);
		httpTransport.debug = true;

		// No request headers are sent; the returned list holds the response headers, which
		// StoreSessionKey searches for the cookie.
		List resultList = httpTransport.call(WS_SOAPACTION, envelope, null);

		// The request dump carries the password, so only the response is logged
		Log.d(TAG, "HTTP RESPONSE:\n" + httpTransport.responseDump);

        if (((SoapSerializationEnvelope)envelope).bodyIn instanceof SoapObject) 
        {
            // The reply is read as a primitive and compared ignoring case, so "true" or "TRUE"
            // stores the cookie, and any other value leaves the result "false".
            SoapPrimitive obj = (SoapPrimitive) ((SoapSerializationEnvelope) envelope).getResponse();
            if (obj.toString().equalsIgnoreCase("TRUE")) {
            	StoreSessionKey(resultList);
            	LOGIN = "true";
            }
            String s = obj.toString();
        } 
        else if (((SoapSerializationEnvelope)envelope).bodyIn instanceof SoapFault) 
        {
            SoapFault soapFault = (SoapFault) ((SoapSerializationEnvelope)envelope).bodyIn;
            throw new Exception(soapFault.getMessage());
        }		
		return LOGIN;
	}

	/**
	 * Saves only the first header whose key equals "Set-Cookie" ignoring case. Any exception,
	 * including from a null list or a non-HeaderProperty element, is printed and leaves nothing
	 * stored, while the login still returns "true".
	 */
	private static void StoreSessionKey(List resultList) 
	{
		try {		
			for (Object object : resultList) 
			{
				HeaderProperty headerProperty=(HeaderProperty)object;
				String key = headerProperty.getKey();
				String value = headerProperty.getValue();
				if (key != null && key.equalsIgnoreCase(Constants.AUTH_COOKIE)) 
				{
					PreferenceHelper.putString(context, Constants.AUTH_COOKIE, value);
					break;
				}
			}	
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
}
