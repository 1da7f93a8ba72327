/*
 * Checks that two Back presses on the map end the session. After login with the service hosted,
 * the first press only toasts. The second finishes the map with result 7, logs out, and stops and
 * unbinds the service. The launcher kills the process once it receives that result.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.ellevo.mobilenet.services.SOSFrecuentlyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Leaving the map with Back twice ends the app. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends AppTestBase {

	@Test
	public void backTwiceOnTheMapStopsTheServiceLogsOutAndExits() throws Exception {
		setting(R.string.regular_frequency_key, "60000");
		ServiceController<SOSFrecuentlyService> service = hostService();
		SplashActivty splash = startWithStoredUser(PASSWORD);
		Intent toMap = shadowOf(splash).getNextStartedActivity();
		// Created only after login has bound it, so isRunning reflects the bound service.
		service.create();
		assertTrue(SOSFrecuentlyService.isRunning());
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class, toMap).setup().get();

		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.back_message), ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(map.isFinishing());
		assertEquals(7, shadowOf(map).getResultCode());
		assertFalse(app.isLoggedIn());
		// Runs work posted to the main looper by the logout before the service's state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SOSFrecuentlyService.isRunning());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

		// Handing result 7 back to the launcher is what ends in killProcess.
		shadowOf(splash).receiveResult(toMap, 7, shadowOf(map).getResultIntent());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
