/*
 * Collects a user name and password, prefilling both from stored preferences when each was saved
 * earlier. On a button press it checks connectivity and non-empty input, then runs a LoginTask
 * through an AsyncTaskManager that shows a progress message. A case-insensitive "TRUE" result
 * stores the credentials, opens LocationActivity and marks the shared MobileNetApp as logged in.
 * Any other result, or a task failure, shows a toast instead. The activity closes itself with
 * result code 7 and action "CLOSE" either on Back or when it resumes after the application's exit
 * flag has been set.
 */
package com.ellevo.mobilenet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.wsclient.AsyncTaskManager;
import com.ellevo.mobilenet.wsclient.OnAsyncTaskCompleteListener;
import com.ellevo.mobilenet.wsclient.tasks.LoginTask;

public class LoginActivity extends Activity implements View.OnClickListener {

    protected static final String LOG_TAG = "Login Activity";
    //UI
    Button ok;
    EditText pw;
    EditText un;
    //Preferences
    SharedPreferences preferences;
    boolean loggedOk = true;
    boolean remember = false;
    boolean resume = true;
    MobileNetApp app;
    /**
     * The manager for the application's asynchronous network tasks.
     */
    private AsyncTaskManager taskManager;
    /**
     * The activity's current dialog, if it has one.
     */
    private Dialog dialog;

    /**
     * Called when an activity is first created.
     *
     * @param savedInstanceState the previously saved instance state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        /* Fields */
        un = (EditText) findViewById(R.id.et_un);
        pw = (EditText) findViewById(R.id.et_pw);
        ok = (Button) findViewById(R.id.btn_login);
        app = (MobileNetApp) getApplication();
        taskManager = new AsyncTaskManager(this);

        /* Preferences */
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /* Listeners */
        ok.setOnClickListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Both stored values must be non-empty for either field to be prefilled, so a saved user
        // with an empty password leaves both fields blank.
        String storePassword = PreferenceHelper.getString(this, "password", "");
        if (PreferenceHelper.getString(this, "user", "").length() > 0 && storePassword.length() > 0) {
            un.setText(PreferenceHelper.getString(this, "user", ""));
            pw.setText(PreferenceHelper.getString(this, "password", ""));
        }
    }

    private void loginSuccess() {
        PreferenceHelper.putString(LoginActivity.this, "user", un.getText().toString());
        PreferenceHelper.putString(LoginActivity.this, "password", pw.getText().toString());
        // The intent is started from the base context, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required or startActivity can throw.
        Intent t = new Intent(getBaseContext(), LocationActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getBaseContext().startActivity(t);
        // Besides setting the flag, setLoggedIn asks the application to bind the SOS service when
        // a non-zero regular frequency is stored.
        app.setLoggedIn(true);
    }

    @Override
    public void onClick(View v) {
        if (haveNetworkConnection()) {
            // An empty user or password skips the network call and shows the empty-fields toast
            // instead.
            if (un.getText().toString().length() > 0 && pw.getText().toString().length() > 0) {
                LoginTask task = new LoginTask(this);
                taskManager.executeTask(task,
                        LoginTask.createLoginRequest(un.getText().toString(), pw.getText().toString()),
                        getString(R.string.login_async_message), new OnAsyncTaskCompleteListener<String>() {

                    @Override
                    public void onTaskCompleteSuccess(String result) {
                        // The comparison ignores case, so "true" or "True" also count as success;
                        // any other string, including an empty one, is treated as a rejected
                        // login.
                        if (result.equalsIgnoreCase("TRUE")) {
                            // Login sucessfull show Location Screen
                            loginSuccess();
                        } else {
                            showToastMessage(R.string.login_not_successful_message);
                        }
                    }

                    @Override
                    public void onTaskFailed(Exception cause) {
                        Log.e(LOG_TAG, cause.getMessage(), cause);
                        showToastMessage(R.string.failed_to_invoke_ws_login);
                    }
                });
            } else
                Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.login_empty_fields), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Error, no network conection !!!", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean haveNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so a missing network
        // and a disconnected one both report false.
        if (n != null)
            if (n.isConnected())
                return true;
        return false;
    }

    /*
    **Close the activity if the application is exiting
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The exit flag is set through MobileNetApp.setExit and is checked before super.onResume.
        // When it is set, this screen finishes at once and returns result 7 with action "CLOSE",
        // the same pair used on Back.
        if (app.exit) {
            setResult(7, new Intent().setAction("CLOSE"));
            finish();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the activity; dismissDialog
        // keeps the reference, so a later call dismisses the same dialog again.
        dismissDialog();
    }

    /*
    **Manage the back button
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retorno;
        // Back finishes with result 7 and action "CLOSE", then still passes the key to the default
        // handling; Home and all other keys get only the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(7, new Intent().setAction("CLOSE"));
            finish();
            retorno = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            retorno = super.onKeyDown(keyCode, event);
        } else {
            retorno = super.onKeyDown(keyCode, event);
        }
        return retorno;
    }

    /*
    **Manage the app status when change view
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both fields, including the password, go into the bundle so that recreation restores the
        // typed text; onRestoreInstanceState puts back only the values that are present.
        outState.putString("user", un.getText().toString());
        outState.putString("password", pw.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String aux = savedInstanceState.getString("user");
        if (aux != null)
            un.setText(aux);

        aux = savedInstanceState.getString("password");
        if (aux != null)
            pw.setText(aux);
    }

    /**
     * Show a string resource as a toast message.
     *
     * @param id the resource id
     */
    private void showToastMessage(int id) {
        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
    }

    /**
     * Replace the activity's currently displayed dialog with one created by {@code builder}.
     *
     * @param   builder  the builder that prepares the dialog
     */
    private void displayNewDialog(AlertDialog.Builder builder) {
        // The old dialog is dismissed first, so only one is shown at a time and the field refers
        // to the visible one.
        dismissDialog();
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Dismiss the popup dialog, if any.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
