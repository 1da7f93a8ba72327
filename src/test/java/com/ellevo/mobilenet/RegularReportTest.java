/*
 * Checks the regular SOS reports that a frequency setting turns on. Choosing a period binds and
 * runs the service, which broadcasts a report request each period. A receiver then takes one GPS
 * fix and the server records it as a code 1 event. A new period replaces the old schedule, and 0
 * stops and unbinds the service. The last test covers whether a running task counts as the app.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import com.ellevo.mobilenet.receivers.RegularSOSSenderReceiver;
import com.ellevo.mobilenet.services.SOSFrecuentlyService;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Regular position reports at the frequency chosen in the settings. */
@RunWith(RobolectricTestRunner.class)
public class RegularReportTest extends AppTestBase {

	/**
	 * Built in choose before the frequency changes, so the binder is registered when the app
	 * binds.
	 */
	private ServiceController<SOSFrecuentlyService> service;
	private ListPreference frequency;

	/** Logs in, opens the settings and picks a frequency; the host creates the service it binds. */
	private void choose(String period) throws Exception {
		openMap();
		service = hostService();
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		frequency = (ListPreference) settings.findPreference(app.getString(R.string.regular_frequency_key));
		frequency.setValue(period);
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one binding, made by the frequency change.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// Created only now, as the host would after the bind.
		service.create();
	}

	private int reportsBroadcast() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Counts every broadcast of the report action sent so far, so the count only grows.
			count += "com.ellevo.mobilenet.action.SEND_REGULAR_SOS".equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void aChosenFrequencyReportsTheFixWithCodeOne() throws Exception {
		setting(R.string.id_key, "8002");
		choose("60000");
		// A 60000 ms period cannot fire twice within the wait's ten seconds, so this first report
		// comes without a full period's delay.
		waitUntil(() -> reportsBroadcast() == 1);
		// Fixes are repeated until the server has an event, because the receiver may start
		// listening after the first ones.
		fixUntilEvent(25.87, -80.34);
		// The event carries the device id from the setting, code 1, longitude before latitude, and
		// zero speed and heading.
		assertTrue(server.events.get(0), server.events.get(0).matches(
				"EVENT device=8002 code=1 lon=-80.34 lat=25.87 speed=0.0 heading=0.0 time=\\S+ status=SOS"));
		waitUntil(() -> "SOS delivered".equals(ShadowToast.getTextOfLatestToast()));
		// After its one fix the receiver no longer listens for updates.
		assertEquals(0, listening(RegularSOSSenderReceiver.class));
	}

	@Test
	public void aNewPeriodReplacesTheOldOneAndOffStopsTheService() throws Exception {
		choose("100");
		// A 100 ms period yields at least three reports within the wait.
		waitUntil(() -> reportsBroadcast() >= 3);
		frequency.setValue("3600000");
		shadowOf(Looper.getMainLooper()).idle();
		// The short sleep lets a report already under way land before counting. Afterwards at most
		// one more may come in 600 ms, while the old 100 ms period would send about six.
		Thread.sleep(100);
		int reports = reportsBroadcast();
		Thread.sleep(600);
		assertTrue(reportsBroadcast() <= reports + 1);

		frequency.setValue("0");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SOSFrecuentlyService.isRunning());
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		// The service stops itself only after a delay, so the looper is advanced three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void theAppIsRunningWhenARunningTaskStartedFromOneOfItsActivities() {
		ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName("com.other.app", "com.other.app.Main");
		// A task whose base activity belongs to another package does not count as the app.
		shadowOf(activities).setTasks(Collections.singletonList(task));
		assertFalse(SOSFrecuentlyService.isApplicationRunning(app));
		// The same task, now based on the launcher, counts as the app running.
		task.baseActivity = new ComponentName(app, SplashActivty.class);
		assertTrue(SOSFrecuentlyService.isApplicationRunning(app));
	}
}
