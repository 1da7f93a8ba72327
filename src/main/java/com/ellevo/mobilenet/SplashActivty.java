/*
 * Acts as the entry screen that decides between logging in automatically, asking for credentials,
 * and moving on to the location screen. Every onResume re-evaluates this choice. If the app is
 * already logged in, it opens LocationActivity. If the app's exit flag is set, it exits. Otherwise
 * it tries stored credentials through a background LoginTask and falls back to LoginActivity.
 * Results from the two child screens come back through onActivityResult, and result code 7 from
 * either one exits. Error dialogs go through one shared field, so at most one is held at a time,
 * and it is dismissed on pause.
 */
package com.ellevo.mobilenet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.utils.UIHelper;
import com.ellevo.mobilenet.wsclient.AsyncTaskManager;
import com.ellevo.mobilenet.wsclient.OnAsyncTaskCompleteListener;
import com.ellevo.mobilenet.wsclient.tasks.LoginTask;

public class SplashActivty extends Activity {

	private static final int LOGIN_RESULT_CODE = 1;
	private static final int LOCATION_RESULT_CODE = 2;
	
	
	MobileNetApp app;
	
	AlertDialog dialog;

	private AsyncTaskManager taskManager;

	protected static final String LOG_TAG = "Splash Activty";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		app = ((MobileNetApp) getApplication());
		taskManager= new AsyncTaskManager(this);
		
		}

	
	private void login(){
		
		  
		  // Missing credentials default to "", which the check below treats as absent and answers
		  // by showing the login screen.
		  String storePassword=PreferenceHelper.getString(this, "password", "");
		  String storeUser=PreferenceHelper.getString(this, "user", "");
		  
		  
		  // with stored credentials log in directly, otherwise ask for them
		  if (!"".equals(storeUser) && !"".equals(storePassword)){
			  
			  // The network is checked before the task starts, so the offline case gets its own
			  // error dialog instead of a failed task.
			  if(haveNetworkConnection()){
				  final LoginTask task= new LoginTask(this);
				  	
				  
					this.taskManager.executeTask(task,
					LoginTask.createLoginRequest(storeUser, storePassword),getString(R.string.login_async_message),
							new OnAsyncTaskCompleteListener<String>()  {

								@Override
								public void onTaskCompleteSuccess(String result) {
								// The server answer counts as success only when it equals "TRUE"
								// ignoring case; any other string, such as "false", returns the
								// user to the login screen.
								if (result.equalsIgnoreCase("TRUE")){
									loginSuccess();
								}else{
									UIHelper.showToastMessage(getBaseContext(), R.string.login_not_successful_message);
									showLogin();
								}
								}

								@Override
								public void onTaskFailed(Exception cause) {
									// Task failures are logged and shown in a retry/cancel dialog
									// instead of sending the user to the login form.
									Log.e(LOG_TAG,  cause.getMessage(), cause);
									displayErrorDialog(getBaseContext().getString(R.string.error_login_network));
									
								}
							}
						);  	
				  
			  }else{
				  
				  displayErrorDialog(getBaseContext().getString(R.string.error_network_connection));
			  }
			  
			  
		  }else{
			  showLogin();
		  }
	}
	
	private void loginSuccess(){
		  
		   // NO_HISTORY keeps LocationActivity off the back stack once the user leaves it.
		   Intent intent = new Intent(getBaseContext(),  LocationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivityForResult(intent, LOCATION_RESULT_CODE);
		  
		  // Marking the app as logged in makes the next onResume go straight to loginSuccess
		  // instead of logging in again.
		  app.setLoggedIn(true);
	}
	
	private boolean haveNetworkConnection() {
	    boolean haveConnectedWifi = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo n = cm.getActiveNetworkInfo();
	     // Any active network counts, whatever its type, as long as it reports itself connected;
	     // with no active network the result is false.
	     if (n != null)
	    	 if(n.isConnected())
	    		 
	    		 haveConnectedWifi=true;
	    return haveConnectedWifi;
	}
	
	public void showLogin() {

		final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivityForResult(intent, LOGIN_RESULT_CODE);

	}

	@Override
	protected void onResume() {
		// onActivityResult runs before onResume, so after a child screen returns, this check sees
		// any flags it changed and reruns login with freshly stored credentials.
		if (!app.isLoggedIn()) {
			if(app.exit){
				app.setExit(false);
				exit();
			}else{
		
	        login();
			}
		} else{		
		 loginSuccess();	
		}
		super.onResume();
	}
	
	private void exit(){
		dismissDialog();
		UIHelper.homeKeyPressed=true;
		UIHelper.checkHomeKeyPressed(true);   
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Dismissing on pause keeps a dialog from staying attached to a window the activity is
		// leaving.
		dismissDialog();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case LOGIN_RESULT_CODE:
			// Code 7 from the login screen exits; any other code falls through to onResume, which
			// tries to log in again.
			if(resultCode == 7){
				exit();
			
			}
			
			break;
		case LOCATION_RESULT_CODE:
		// Code 7 from the location screen also logs out first, so a later start does not skip
		// straight to the location screen.
		if(resultCode == 7){
			app.Logout();
			exit();	
		}
	
			break;

		}
	}
	
	
	private void displayErrorDialog(String message){
		
AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    builder
	           .setMessage(message)
	           .setTitle("Login")
	           .setCancelable(false)
	           .setPositiveButton(getBaseContext().getString(R.string.lbl_btn_retry),new DialogInterface.OnClickListener() {
	               // Retry reruns the full login, including the network check, so a failure can
	               // open a new dialog in place of this one.
	               public void onClick(DialogInterface dialog, int id) {
	            	   login();
	            	   dialog.dismiss();

	               }
	           })
	           .setNegativeButton(getBaseContext().getString(R.string.cancel_button),new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   exit();
	               }
	           });
	   displayNewDialog(builder);
	}
	
    private void displayNewDialog(AlertDialog.Builder builder){
        
        // Any dialog already showing is closed first, so dialogs never stack and the field always
        // refers to the one on screen.
        dismissDialog();        
        dialog = builder.create();
        dialog.show();
    }
    
    private void dismissDialog(){
        if (dialog != null)
            dialog.dismiss();
        
    }
}
