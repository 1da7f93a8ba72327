/*
 * Runs a bound service that, on a fixed-rate java.util.Timer, broadcasts a regular-SOS intent to
 * RegularSOSSenderReceiver. On creation it reads the regular frequency preference and, if it is
 * nonzero, starts the timer at once. Bound clients send Messenger messages either to reschedule at
 * a new period or to stop. A stop cancels the timer and posts stopSelf three seconds later on
 * newhandler; a later schedule message removes that pending stop. The static instance and
 * isRunning flags let other code check the service's state without binding.
 */
package com.ellevo.mobilenet.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.ellevo.mobilenet.R;
import com.ellevo.mobilenet.receivers.RegularSOSSenderReceiver;
import com.ellevo.mobilenet.utils.Logger;
import com.ellevo.mobilenet.utils.PreferenceHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SOSFrecuentlyService extends Service {
	
	    /** Message code: stop sending the regular SOS and stop the service. */
	    public static final int STOP_SOS_REGULAR_FRECUENCY = 0;
	    /** Message code: send the regular SOS every msg.arg1 milliseconds. */
	    public static final int SEND_SOS_REGULAR_FRECUENCY = 1;
	    
	    /**
	     * Tracks whether the timer is active, not whether the service exists: a stop sets it false
	     * three seconds before stopSelf, so isRunning() can be false while isInstanceCreated() is
	     * still true.
	     */
	    private static boolean isRunning = false;
	    private static SOSFrecuentlyService instance = null;
	    /**
	     * A cancelled Timer rejects new tasks with IllegalStateException, so the schedule path
	     * builds a fresh Timer whenever isRunning is false.
	     */
	    private Timer timer = new Timer(); 
	    /**
	     * Holds the current TimerTask so that a new schedule can cancel it rather than leave two
	     * periods firing together.
	     */
	    TimerTask task = null;
	    private final Handler newhandler = new Handler(); // stops the service a while after a stop message
	    final Messenger mMessenger = new Messenger(new IncomingHandler());   // Target we publish for clients to send messages to IncomingHandler.
	    
	    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	            	case STOP_SOS_REGULAR_FRECUENCY:
	            		SOSFrecuentlyService.this.setSOSRegularSchedule(getApplicationContext(), 0, 0);
	            		break;
	            	case SEND_SOS_REGULAR_FRECUENCY:
	            	    // msg.arg1 becomes the period in milliseconds; Timer.scheduleAtFixedRate
	            	    // throws IllegalArgumentException for a period of zero or less.
	            	    SOSFrecuentlyService.this.setSOSRegularSchedule(getApplicationContext(), msg.arg1, 1);
	                    break;
	                default:
	                    super.handleMessage(msg);
	            }
	        }
	    }
	    
	/*  ----------------------------------------------------------------------- */
	    
	
	@Override
	public void onCreate() {
		super.onCreate(); 
		Logger.v("SOSFrecuentlyService", "Service Started.");
		instance = this;
        isRunning = true;
        // A missing or non-numeric preference yields 0, and then no timer runs until a client
        // sends SEND_SOS_REGULAR_FRECUENCY.
        long regularFrecuency =  PreferenceHelper.getIntFromString(getBaseContext(), getString(R.string.regular_frequency_key), 0);
        if ( regularFrecuency!=0 ) {
            // The initial delay of 0 sends the first broadcast immediately, and assigning task
            // lets a later schedule cancel this one.
            timer.scheduleAtFixedRate(task = new TimerTask() { 
        		@Override
        	public void run() {
        		onTimerTick(getApplicationContext());
        	}
            }, 0, regularFrecuency);
        }
}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	        Logger.v("SOSFrecuentlyService", "Received start id " + startId + ": " + intent);
	        // With START_NOT_STICKY, the system does not recreate the service after killing it.
	        return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
	        super.onDestroy();
	        instance = null;
	        isRunning= false;
	        if (timer != null) {
	                    timer.cancel();
	        }
	        Logger.v("SOSFrecuentlyService", "Service is Stopped:");
	}

		    

	@Override
	public IBinder onBind(Intent arg0) {
        return mMessenger.getBinder();
	}
	@Override
	public boolean onUnbind(Intent intent) {
	    return super.onUnbind(intent);
	}

	public static boolean isInstanceCreated() { 
        return instance != null;
	}

	public static boolean isRunning() {
		return isRunning;
	} 
	
	//Check if any running task has a base activity from this app

	public static boolean isApplicationRunning(Context context) {
	       ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	       List<ActivityManager.RunningTaskInfo> task = activityManager.getRunningTasks(Integer.MAX_VALUE); 
	       
	       StringBuilder sb = new StringBuilder();
	       sb.append(task.size());
	      
	       if(!task.isEmpty())
	       {    
	             for (ActivityManager.RunningTaskInfo taskInfo : task)
	             {
	             String ta = taskInfo.baseActivity.getPackageName();
	             String ma = context.getPackageName();
	             
	             if(ta.equals(ma))
	             {
	            	 return true;
	             }
	             }
	         }
	         return false;
	}
	
		 public void setSOSRegularSchedule(Context context, long delay, int action){
			 switch (action) { 
	         // Marks the timer as inactive now and defers stopSelf by 3000 ms, so a schedule
	         // message arriving in that window keeps the service alive.
	         case STOP_SOS_REGULAR_FRECUENCY:
						timer.cancel();
						isRunning = false; 
         		  		newhandler.postDelayed(new Runnable() 
         		  		{
         		  		    @Override
         		  		    public void run() 
         		  		    {
         		  		        stopSelf();
         		  		    }
         		  		}, 3000);
         		  		Logger.v("SOSFrecuentlyService", "STOP_SOS_REGULAR_FRECUENCY:");
             	  	break;     

			 	case SEND_SOS_REGULAR_FRECUENCY:
								// The timer here is the cancelled one from a stop, so a fresh one
								// is needed; while isRunning is still true, the existing timer is
								// reused.
								if( ! isRunning ) {
								timer = new Timer();
								isRunning = true;
								}
								// A new schedule cancels a pending stop
								newhandler.removeCallbacksAndMessages(null);
								// If the period changes from 60000 to 30000 ms, the old task is
								// cancelled and only the 30000 ms schedule remains.
								if (task !=null) {
									task.cancel();
								}
								task = new TimerTask() {
									@Override
									public void run() {
										onTimerTick(context);
									}
								};  
								timer.scheduleAtFixedRate(task, 0, delay);
								Logger.v("SOSFrecuentlyService", "SEND_SOS_REGULAR_FRECUENCY:");
								break;
			 	// Any other action value cancels the timer and stops the service at once, without
			 	// the three-second delay.
			 	default:
		        		timer.cancel();
		        		stopSelf();
			 }//switch
	 	}//f setSOSRegularSchedule

	    /**
	     * Runs on the Timer's background thread and sends an explicit intent addressed to
	     * RegularSOSSenderReceiver with the regular-SOS action.
	     */
	    protected void onTimerTick(Context context) {            
            Intent intent = new Intent(context, RegularSOSSenderReceiver.class); 
            intent.setAction("com.ellevo.mobilenet.action.SEND_REGULAR_SOS"); 
            context.sendBroadcast(intent);            
	    }
	     
}
