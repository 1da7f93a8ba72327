/*
 * Acts as the process-wide application object: it records itself as a static singleton, owns a
 * shared AsyncTaskManager, and reads server and display settings from preferences with fixed
 * defaults. It also holds the login and exit state that the activities read. In addition it
 * manages a Messenger link to SOSFrecuentlyService: logging in binds the service when a regular
 * frequency is stored, a positive value is sent as message what 1, and zero sends what 0 and then
 * unbinds. The binding state lives in static fields, so the static helpers reach the instance
 * through getInstance.
 */
package com.ellevo.mobilenet;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ellevo.mobilenet.services.SOSFrecuentlyService;
import com.ellevo.mobilenet.utils.Logger;
import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.wsclient.AsyncTaskManager;

import java.util.Date;

public class MobileNetApp extends Application {

    /**
     * Taken from bindService's return value and cleared by doUnbindService; mService is filled in
     * later by onServiceConnected, so the two can differ until the connection completes.
     */
    static boolean mIsBound;
    static Messenger mService = null;
    private static MobileNetApp singleton;

    // User Info
    String user, password;
    String accesToken, userId, Group;
    String role;

    String deviceID, serverIP, lat, lng;
    Date lastModified;
    int CompanyID, SubfleetID, Radio, MaxDeviceCount, MeasureUnit, serverPort, protocol;
    Context context;
    boolean isLoggedIn = false;
    boolean showLogIn = false;
    boolean exit = false;
    /**
     * The manager for the application's asynchronous network tasks.
     */
    private AsyncTaskManager taskManager;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = new Messenger(service);

        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    public static MobileNetApp getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment has run.
        singleton = this;
        context = getApplicationContext();
        taskManager = new AsyncTaskManager(context);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // doUnbindService checks mIsBound, so it does nothing if stopSOSService already unbound;
        // the catch keeps an unbind error from escaping termination.
        stopSOSService(context);
        try {
            doUnbindService();
        } catch (Throwable t) {
            Logger.v("SettingsActivity", "Failed to unbind from the service " + t.getMessage().toString());
        }
    }

    public AsyncTaskManager getTaskManager() {
        if (taskManager == null) {
            taskManager = new AsyncTaskManager(context);
        }
        return taskManager;
    }

    public void startSOSRegularService() {
        // The frequency is stored as a string, parsed to an int and defaults to 0; only a non-zero
        // value binds the service.
        long MyRegularFrequencyInMiinutes = PreferenceHelper.getIntFromString(getBaseContext(), getString(R.string.regular_frequency_key), 0);
        if (MyRegularFrequencyInMiinutes != 0) {
            doBindService();
        }
    }

    /**
     * @param exit the exit to set
     */
    public void setExit(boolean exit) {
        this.exit = exit;
        // Setting true stops and unbinds the service; setting false only clears the flag.
        if (exit) {
            stopSOSService(context);
            try {
                doUnbindService();
            } catch (Throwable t) {
                Logger.v("SettingsActivity", "Failed to unbind from the service " + t.getMessage().toString());
            }
        }
    }

    public boolean exit() {
        return exit;
    }

    public static void stopSOSService(Context context) {
        sendMessageToService((int) 0);
    }

    public static void sendMessageToService(int intvaluetosend) {
        MobileNetApp app = MobileNetApp.getInstance();
        // Example: when bound and connected, sendMessageToService(5) sends what 1 with arg1 5, and
        // sendMessageToService(0) sends what 0 with arg1 0 and then unbinds. While mService is
        // still null, nothing is sent. When unbound, a positive value only starts binding and is
        // not delivered by this call.
        if (mIsBound) {
            // Check if mService exists, for the case we are still not binded to the sevice
            if (mService != null) {
                // If send throws RemoteException, the exception is dropped and, for a zero value,
                // the unbind is skipped as well.
                try {
                    if (intvaluetosend > 0) {
                        Message msg = Message.obtain(null,
                                1, intvaluetosend, 0);
                        mService.send(msg);
                    } else {
                        Message msg = Message.obtain(null,
                                0, intvaluetosend, 0);
                        mService.send(msg);
                        app.doUnbindService();
                    }
                } catch (RemoteException e) {
                }
            }
        } else if (intvaluetosend > 0) {
            app.CheckIfServiceIsRunning();
        }
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the fully qualified class name of SOSFrecuentlyService against every running
        // service reported by ActivityManager.
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (SOSFrecuentlyService.class.getName().equals(
                    service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param showLogIn the showLogIn to set
     */
    public void setShowLogIn(boolean showLogIn) {
        this.showLogIn = showLogIn;
    }

    /**
     * @return the showLogIn
     */
    public boolean getShowLogin() {
        return showLogIn;
    }

    /**
     * @return the deviceID
     */
    public String getDeviceID() {
        return PreferenceHelper.getString(context, getString(R.string.id_key), "");
    }

    /**
     * @return the serverIP
     */
    public String getServerIP() {
        // Each getter reads the preference on every call, so a changed setting takes effect
        // without a restart; the third argument is the default used when the key is absent.
        return PreferenceHelper.getString(context, context.getString(R.string.ip_key), "server.example");
    }

    /**
     * @return the serverPort
     */
    public int getServerPort() {
        return PreferenceHelper.getIntFromString(context, context.getString(R.string.port_key), 8181);
    }

    /**
     * @return the companyID
     */
    public int getCompanyID() {
        return PreferenceHelper.getIntFromString(context, context.getString(R.string.company_key), 1);
    }

    /**
     * @return the subfleetID
     */
    public int getSubfleetID() {
        // Returns a constant rather than the SubfleetID field; getGroup and getMaxDeviceCount also
        // return fixed values.
        return 1;
    }

    /**
     * @return the Group
     */
    public String getGroup() {
        return "";
    }

    /**
     * @return the Radio
     */
    public int getRadio() {
        return PreferenceHelper.getIntFromString(context, context.getString(R.string.ratio_key), 40);
    }

    /**
     * @return the MaxDeviceCount
     */
    public int getMaxDeviceCount() {
        return 10;
    }

    /**
     * @return the MeasureUnit
     */
    public int getMeasureUnit() {
        return PreferenceHelper.getIntFromString(context, context.getString(R.string.unit_key), 2);
    }

    /**
     * @return the protocol
     */
    public int getProtocol() {
        // Example: a stored "TCP" gives 1; anything else, including the default "1" when no value
        // is stored, gives 2.
        return "TCP".equals(PreferenceHelper.getString(context, context.getString(R.string.protocol_key), "1")) ? 1 : 2;
    }

    /**
     * @param isLoggedIn the isLoggedIn to set
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
        // Runs for both true and false, so setting the flag always attempts the service binding;
        // Logout clears the flag and leaves any binding in place.
        startSOSRegularService();
    }

    /**
     * @return the isLoggedIn
     */
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void Logout() {
        this.isLoggedIn = false;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setAccesToken(String accesToken) {
        this.accesToken = accesToken;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public void setLastModified(Date lastmodified) {
        this.lastModified = lastmodified;
    }

    public String getUserId_2() {
        return userId;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getAccesToken() {
        return accesToken;
    }

    public String getRole() {
        return role;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser_2() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    private void CheckIfServiceIsRunning() {
        // Bind to the service, creating it if needed.
        doBindService();
    }

    void doBindService() {
        // Establish a connection with the service.
        Intent  SOSRegularService = new Intent(context,
                SOSFrecuentlyService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the Messenger arrives later
        // through mConnection.
        mIsBound = bindService(SOSRegularService, mConnection,
                Context.BIND_AUTO_CREATE);

    }

    void doUnbindService() {
        // The guard avoids calling unbindService on a connection that is not bound, which Android
        // rejects with an IllegalArgumentException.
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

}
