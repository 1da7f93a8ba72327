/*
 * Drives SOS mode through the map screen's menu and its confirmation dialog, then finds the alarms
 * aimed at SOSReceiver in Robolectric's shadow AlarmManager and fires them by hand. Checks read
 * the SOS_MODE preference, the alarms' interval and trigger time, the menu icon and the lines in
 * server.events. Robolectric runs posted work only when the main looper is idled, so clicks,
 * broadcasts and fired alarms are followed by an idle before checking.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Menu;

import com.ellevo.mobilenet.receivers.SOSReceiver;
import com.ellevo.mobilenet.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

/** SOS mode and the alarms that report the position while it lasts. */
@RunWith(RobolectricTestRunner.class)
public class SosTest extends AppTestBase {

	/**
	 * Actions of SOSReceiver's two alarms; alarm() finds a scheduled alarm by one of them.
	 */
	private static final String SEND_SOS = "com.ellevo.mobilenet.action.SEND_SOS";
	private static final String STOP_SOS = "com.ellevo.mobilenet.action.STOP_SOS";

	private AlarmManager alarms() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Returns the first scheduled alarm whose saved intent has this action and targets
	 * SOSReceiver, or null when none does, which is how the tests see that an alarm was cancelled.
	 */
	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction()) && SOSReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Clicks a button on the latest dialog and idles the main looper so what the click posts has
	 * run before the caller checks.
	 */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As the host when it shows the options menu: the icon of its SOS item. */
	private int sosIcon(LocationActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return shadowOf(menu.findItem(R.id.sos_menu).getIcon()).getCreatedFromResId();
	}

	/** Logs in with a device ID stored and turns SOS mode on from the menu. */
	private void sosModeOn() throws Exception {
		setting(R.string.id_key, "8004");
		LocationActivity activity = openMap();
		shadowOf(activity).clickMenuItem(R.id.sos_menu);
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Firing the stop alarm must clear SOS_MODE and cancel the repeating send alarm; the default
	 * of true makes an absent key fail too.
	 */
	private void theStopAlarmEndsSosMode() {
		shadowOf(alarms()).fireAlarm(alarm(STOP_SOS));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceHelper.getBoolean(app, "SOS_MODE", true));
		assertEquals(null, alarm(SEND_SOS));
	}

	@Test
	public void sosModeSetsTheAlarmsAndPickingItAgainEndsIt() throws Exception {
		setting(R.string.id_key, "8004");
		setting(R.string.emergency_duration_key, "5");
		LocationActivity activity = openMap();
		shadowOf(activity).clickMenuItem(R.id.sos_menu);
		assertEquals(app.getString(R.string.sos_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Taken before confirming, so with the duration "5" the stop alarm is expected 300000 ms
		// (5 × 60000) later, within a 5000 ms tolerance.
		long now = System.currentTimeMillis();
		answer(AlertDialog.BUTTON_POSITIVE);

		assertTrue(PreferenceHelper.getBoolean(app, "SOS_MODE", false));
		assertEquals(60000, alarm(SEND_SOS).getIntervalMs());
		assertEquals(now + 300000, alarm(STOP_SOS).getTriggerAtMs(), 5000);
		assertEquals(R.drawable.ic_menu_sos_active, sosIcon(activity));

		// Picking the item again ends SOS mode with no dialog to answer; the checks follow the
		// click directly.
		shadowOf(activity).clickMenuItem(R.id.sos_menu);
		assertFalse(PreferenceHelper.getBoolean(app, "SOS_MODE", true));
		assertEquals(null, alarm(SEND_SOS));
		assertEquals(R.drawable.ic_menu_sos, sosIcon(activity));
	}

	@Test
	public void withNoDeviceIdTheDialogLeadsToTheSettings() throws Exception {
		LocationActivity activity = openMap();
		shadowOf(activity).clickMenuItem(R.id.sos_menu);
		assertEquals(app.getString(R.string.error_device_id_dialog_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(), nextStarted(activity));
		assertFalse(PreferenceHelper.getBoolean(app, "SOS_MODE", false));
	}

	@Test
	public void theSosAlarmReportsTheNextFixWithCode911AndTheStopAlarmEndsSosMode() throws Exception {
		sosModeOn();

		shadowOf(alarms()).fireAlarm(alarm(SEND_SOS));
		shadowOf(Looper.getMainLooper()).idle();
		// The latest wake lock must be held after the alarm fires; the test later polls until it
		// is released.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		fixUntilEvent(25.95, -80.25);
		// The event must carry code 911, status SOS and the fix's coordinates, with any non-space
		// time; the line itself is the failure message.
		assertTrue(server.events.get(0), server.events.get(0).matches(
				"EVENT device=8004 code=911 lon=-80.25 lat=25.95 speed=0.0 heading=0.0 time=\\S+ status=SOS"));
		waitUntil(() -> !lock.isHeld());
		assertEquals(0, listening(SOSReceiver.class));

		theStopAlarmEndsSosMode();
	}

	@Test
	public void theStopAlarmEndsSosModeWithNoProviderEnabled() throws Exception {
		sosModeOn();

		// With GPS disabled the stop alarm must still end SOS mode and cancel the send alarm.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		theStopAlarmEndsSosMode();
	}

	@Test
	public void withSosModeOffTheAlarmSendsNothing() throws Exception {
		setting(R.string.id_key, "8004");
		openMap();
		// Set after openMap so the flag is off when the send action arrives by a direct broadcast.
		PreferenceHelper.putBoolean(app, "SOS_MODE", false);
		app.sendBroadcast(new Intent(app, SOSReceiver.class).setAction(SEND_SOS));
		shadowOf(Looper.getMainLooper()).idle();
		fix(LocationManager.GPS_PROVIDER, 25.95, -80.25);
		// Gives a late report time to reach the server before the check that none arrived.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.events.isEmpty());
	}
}
