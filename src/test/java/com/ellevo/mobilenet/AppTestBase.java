package com.ellevo.mobilenet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.ellevo.mobilenet.services.SOSFrecuentlyService;
import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.utils.UIHelper;

import fleetserver.FleetServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The stand-in fleet server on a free port, with the app's settings pointing at it. */
public abstract class AppTestBase {

	protected static final String USER = "dispatcher";
	protected static final String PASSWORD = "fleet123";

	protected FleetServer server;
	protected MobileNetApp app;
	/** As the device: an uncaught exception on any thread ends the app. */
	private final AtomicReference<Throwable> crash = new AtomicReference<Throwable>();

	@Before
	public void startServer() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
		MobileNetApp.mIsBound = false;
		MobileNetApp.mService = null;
		UIHelper.homeKeyPressed = false;
		app = (MobileNetApp) RuntimeEnvironment.getApplication();
		server = new FleetServer(0, FleetServer.DEFAULT_DATA);
		setting(R.string.ip_key, "127.0.0.1");
		setting(R.string.port_key, String.valueOf(server.getPort()));
	}

	@After
	public void stopServer() {
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (crash.get() != null) {
			throw new AssertionError("A thread of the app crashed", crash.get());
		}
	}

	protected void setting(int key, String value) {
		PreferenceHelper.putString(app, app.getString(key), value);
	}

	/**
	 * As the host: the service that MobileNetApp binds. Its binder is handed over now; the test
	 * creates the service when the app binds it, as BIND_AUTO_CREATE does.
	 */
	protected ServiceController<SOSFrecuentlyService> hostService() {
		ServiceController<SOSFrecuentlyService> service = Robolectric.buildService(SOSFrecuentlyService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SOSFrecuentlyService.class),
				service.get().onBind(null));
		return service;
	}

	/**
	 * Starts the launcher with the user stored as a former login leaves it, and waits until it
	 * starts a screen or shows its error dialog.
	 */
	protected SplashActivty startWithStoredUser(String password) throws InterruptedException {
		PreferenceHelper.putString(app, "user", USER);
		PreferenceHelper.putString(app, "password", password);
		SplashActivty splash = Robolectric.setupActivity(SplashActivty.class);
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return splash;
	}

	/** Logs in through the launcher with the stored user, and opens the map screen it starts. */
	protected LocationActivity openMap() throws InterruptedException {
		SplashActivty splash = startWithStoredUser(PASSWORD);
		return Robolectric.buildActivity(LocationActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	/** The map that the map screen shows. */
	protected static GoogleMap mapOf(LocationActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** As the device: a fix from the location provider. */
	protected void fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As the device: fixes from GPS until the fleet server has recorded an event. */
	protected void fixUntilEvent(double latitude, double longitude) throws InterruptedException {
		waitUntil(() -> {
			fix(LocationManager.GPS_PROVIDER, latitude, longitude);
			return !server.events.isEmpty();
		});
	}

	/** The location listeners of that class that still get updates. */
	protected int listening(Class<?> type) {
		int count = 0;
		for (LocationListener listener : shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners()) {
			count += type.isInstance(listener) ? 1 : 0;
		}
		return count;
	}

	/** Picks the radar menu item with a fix near the data's devices, and waits for the answer. */
	protected GoogleMap radar(LocationActivity activity) throws InterruptedException {
		fix(LocationManager.GPS_PROVIDER, 25.9, -80.3);
		int toasts = ShadowToast.shownToastCount();
		List<Marker> before = new ArrayList<Marker>(mapOf(activity).markers);
		shadowOf(activity).clickMenuItem(R.id.radar_menu);
		waitUntil(() -> ShadowToast.shownToastCount() > toasts || !before.equals(mapOf(activity).markers));
		return mapOf(activity);
	}

	/** The marker with that title. */
	protected static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.markers) {
			if (marker.getTitle().equals(title)) {
				return marker;
			}
		}
		throw new AssertionError("No marker " + title);
	}

	/** Runs the main looper until done holds, while the app's network tasks run on their threads. */
	protected static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}

	/** The class name of the activity that the given one asked the host to start, or null. */
	protected static String nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}
