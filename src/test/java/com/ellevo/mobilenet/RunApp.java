/*
 * Walks the app as a user would instead of asserting. It points the settings at a local server,
 * with the port and an optional stored login taken from system properties. Screen by screen, it
 * runs the main looper until the app asks for another activity, then builds it. Every toast and
 * new dialog is printed along the way. The walk ends once a screen starts nothing for about three
 * seconds, 60 polls of 50 ms.
 */
package com.ellevo.mobilenet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.ellevo.mobilenet.utils.PreferenceHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, as the host, against a running fleet server (see the README):
 * launches SplashActivty, starts each activity that the app asks for, and prints each screen,
 * toast and dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	/**
	 * How many shown toasts have been printed, so each one is printed once across polls.
	 */
	private int toastsShown;
	/**
	 * The last dialog printed, so a dialog that stays open is not printed again.
	 */
	private AlertDialog dialogShown;

	@Test
	public void run() throws Exception {
		MobileNetApp app = (MobileNetApp) RuntimeEnvironment.getApplication();
		PreferenceHelper.putString(app, app.getString(R.string.ip_key), "127.0.0.1");
		// Defaults to 8181 when no port property is given.
		PreferenceHelper.putString(app, app.getString(R.string.port_key), System.getProperty("port", "8181"));
		// Without a user property nothing is stored, and the launcher finds no stored login.
		if (System.getProperty("user") != null) {
			PreferenceHelper.putString(app, "user", System.getProperty("user"));
			PreferenceHelper.putString(app, "password", System.getProperty("password", ""));
		}
		Activity screen = Robolectric.setupActivity(SplashActivty.class);
		while (screen != null) {
			System.out.println("Screen: " + screen.getClass().getSimpleName());
			screen = null;
			for (int i = 0; i < 60 && screen == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				report(shadowOf(app).getShownToasts());
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					// The intent must name its component: the class is loaded from that name and
					// set up with the intent.
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					screen = Robolectric.buildActivity(type, next).setup().get();
				}
				Thread.sleep(50);
			}
		}
	}

	private void report(List<Toast> toasts) {
		// Catches the counter up with the list, printing once per toast not yet reported.
		for (; toastsShown < toasts.size(); toastsShown++) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog prints only the first time it is seen showing.
		if (dialog != null && dialog != dialogShown && dialog.isShowing()) {
			dialogShown = dialog;
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
	}
}
