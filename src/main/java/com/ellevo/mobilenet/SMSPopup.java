/*
 * Shows a reply popup where the user types a message of at most 160 characters, optionally appends
 * commands picked from a spinner, and sends it as an SMS to the number passed in the launching
 * intent's "phone" extra. onCreate inflates the layout, looks up the views, and only then attaches
 * the button and spinner listeners, since those listeners use the looked-up views. Each send
 * registers a broadcast receiver for the sent-status action. On success that receiver copies the
 * message into the system sent box and closes the popup; on the listed errors it removes itself
 * and leaves the popup open. onDestroy removes a receiver still waiting for its result.
 */
package com.ellevo.mobilenet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class SMSPopup extends Activity 
{
	private static final int REQUEST_CODE=1234;
	private static final String TAG = "IncomingSMSActivity";
	private Button btn_getcommands_smspopup;
	public static final String ACTION_SMS_SENT = "com.example.android.apis.os.SMS_SENT_ACTION";
	public static final String SMS_RECIPIENT_EXTRA = "com.example.android.apis.os.SMS_RECIPIENT";
	private static final int MY_DATA_CHECK_CODE = 1234;

	/**
	 * Holds the receiver of the most recent send; each send replaces it, and onDestroy unregisters
	 * whatever it holds at that point.
	 */
	private BroadcastReceiver receiver = null;
	private int currentSMS;
	private Button send_smspopup;

	private TextView sms_tittle;

	private MotionEvent _downMotionEvent;

	private boolean fakePopup;
	
	private TextView newSMSCounter;

	private boolean markAsRead;
	
	private long displayTime;

	private Context _context = null;
	private SharedPreferences _preferences = null;
	private Resources _resources = null;
	private Resources _localResources = null;
	String theme_def;
	Long theme;
	private EditText edit_smspopup;
	private Typeface tf = null;
	Context packageContext = null;
	boolean firstOnSelected;
	boolean isBoldAble = false;
	private Button popup_button_send;
	private Button popup_button_cancel;
	private LinearLayout popup_main_background;
	private LinearLayout popup_header;
	private LinearLayout popup_footer;
	private RelativeLayout popup_layout_sms;
	private LinearLayout theme_view_container;
	private RelativeLayout popup_layout_over;
	private RelativeLayout tts_popup_header;
	private ImageView pushpin;
	private Spinner spinner;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private LinearLayout contact_info_linear_layout;
	private boolean quick=false;
	private boolean postStatusBarNotification=true;
	private String name, phone;
	private TextView wordCount;
	EditText quickReplyEditText;
	private TimerTask timerTask = null;
	private Timer timer = new Timer();
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		fakePopup=false;

		getWindow();

		_context = getBaseContext();
		_preferences = PreferenceManager.getDefaultSharedPreferences(_context);
		
		_localResources = _context.getResources();
		
		firstOnSelected = true;
		
	
		// The layout must be inflated before initLayoutItems, because findViewById returns null
		// for views not yet in the content view.
		setContentView(R.layout.popup);
		
		initLayoutItems();

		getIntent().getAction();
	
		
		try{
			// getStringExtra returns null when the extra is absent; phone is later used as the SMS
			// recipient.
			name = getIntent().getStringExtra( "name");
			phone = getIntent().getStringExtra( "phone");
		}catch(Exception e){}
		
		setupLayoutTheme();
		setupViewButtons();

	}
	
	
	
	private void initLayoutItems()
	{
		edit_smspopup = (EditText) findViewById(R.id.edit_smspopup);
		// limit the message to a single SMS
		InputFilter[] FilterArray = new InputFilter[1];
	      FilterArray[0] = new InputFilter.LengthFilter(160);
	      edit_smspopup.setFilters(FilterArray);
		send_smspopup = (Button) findViewById(R.id.send_smspopup);
		sms_tittle = (TextView) findViewById(R.id.sms_tittle);
		btn_getcommands_smspopup=(Button)findViewById(R.id.btn_getcommands_smspopup);
		popup_button_cancel = (Button)findViewById(R.id.popup_button_cancel);
		spinner = (Spinner) findViewById(R.id.spinner_commands_smspopup);
	}
		
	private void setupLayoutTheme()
	{
		// The title is always cleared here; nothing else in this class sets it.
		sms_tittle.setText("");
	}
	
	
	private void setupViewButtons()
	{
	    send_smspopup.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
               // Any exception thrown while sending is caught and dropped here, so the user sees
               // no message for it.
               try{
            	   sendSMS();
            	  }  catch (Exception e) {} 
            }
      });
	    
	    popup_button_cancel.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) { 
               finish();
            }
      });
		
	    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> parent,
	            View view, int pos, long id) {
	        // position 0 is not a command, the others are appended to the message
	        if (pos!=0)
	        {
	        	// Example: with "Hi " typed and the item "STATUS" picked, the box becomes "Hi
	        	// STATUS"; the command is appended with no separator.
	        	String tmp = edit_smspopup.getText().toString();
				tmp=tmp+parent.getItemAtPosition(pos).toString() ;
				edit_smspopup.setText(tmp);
				// back to the prompt, so that the same command can be picked again
				spinner.setSelection(0);
				
	        }
	        
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });
	    
	}
	
	
	/**
	 * Applies one typeface to every view passed in; with no views given, the loop does nothing.
	 */
	public static void setLayoutFont(Typeface tf, TextView... params) {
		for (TextView view : params) {
			view.setTypeface(tf);
		}

	}
	
	private void sendSMS() 
	{
			// Only an exactly empty box is refused; text made only of spaces passes and is sent.
			if(edit_smspopup.getText().toString().equals(""))
			{
				Toast.makeText(getBaseContext(), R.string.error_empty_msg, Toast.LENGTH_SHORT).show();	
				edit_smspopup.requestFocus();
			}
			else
			{
				
				String recipient = phone;
				SmsManager sms = SmsManager.getDefault();
				final String bigMessage = edit_smspopup.getText().toString();
				Toast.makeText(getBaseContext(), "Please wait, SMS is been sent",Toast.LENGTH_SHORT).show();	
					 // The pending intent carries only the sent-status action, which is the same
					 // action the receiver registered below filters on.
					 PendingIntent sentIntent =PendingIntent.getBroadcast(this, 0, new Intent(ACTION_SMS_SENT), 0);
					 // No delivery intent is given, so only the sent result is reported, never
					 // whether the message arrived.
					 sms.sendTextMessage(recipient, null, bigMessage, sentIntent, null);	
					 receiver = new BroadcastReceiver() {
						// its own field, so that each send's receiver unregisters itself
						private final BroadcastReceiver receiver = this;
							
						@Override
						public void onReceive(Context context, Intent intent) {

							try {
								// The result code is set by the SMS sender: RESULT_OK or one of
								// SmsManager's error codes; a code not listed in this switch
								// leaves the receiver registered until onDestroy.
								switch (getResultCode()) {
									case Activity.RESULT_OK: {

										// store the sent message in the system's sent box
										ContentValues values = new ContentValues();
										values.put("address",recipient );
										values.put("body",bigMessage);
										// Writes the sent message into the sent box with its
										// address and body, so it appears among the user's sent
										// messages.
										getContentResolver() .insert(Uri.parse("content://sms/sent"), values);
										Toast.makeText(getBaseContext(),context.getString(R.string.quick_reply_msg_sent), Toast.LENGTH_SHORT).show(); 						
										unregisterReceiver(receiver);							 	    
									    // The popup closes only on success; the error branches
									    // keep it open with the typed text still in the box.
									    finish();
										break;
										}
									case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
										unregisterReceiver(receiver);
										break;
										
										}
									
									case SmsManager.RESULT_ERROR_NO_SERVICE: {
										unregisterReceiver(receiver);
										break;
										}
									case SmsManager.RESULT_ERROR_NULL_PDU: {
										unregisterReceiver(receiver);
										break;
								}
									case SmsManager.RESULT_ERROR_RADIO_OFF: {
										unregisterReceiver(receiver);
										break;
								}
									
								}

							} catch (Exception e) {}   
						}
					};
					registerReceiver(receiver, new IntentFilter(ACTION_SMS_SENT));
				     
					// Hides the soft keyboard once the send has started, whatever its result turns
					// out to be.
					InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_smspopup.getWindowToken(), 0);
				
			}
	}
	
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	public void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
	}
	
	public void onInit(int status) {
	
	}
	
	@Override
	protected void onDestroy() {
		timer.cancel();
		// a send whose result has not come yet
		try { unregisterReceiver(receiver); } catch (Exception e) {}
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    return super.onKeyDown(keyCode, event);
	}
	
	

}
