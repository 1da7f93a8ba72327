package com.ellevo.mobilenet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ellevo.mobilenet.services.SOSFrecuentlyService;
import com.ellevo.mobilenet.utils.PreferenceHelper;
import com.ellevo.mobilenet.utils.UIHelper;

import fleetserver.FleetServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The stand-in fleet server on a free port, with the app's settings pointing at it. */
public abstract class AppTestBase {

	protected static final String USER = "dispatcher";
	protected static final String PASSWORD = "fleet123";

	protected FleetServer server;
	protected MobileNetApp app;

	@Before
	public void startServer() throws Exception {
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
	}

	protected void setting(int key, String value) {
		PreferenceHelper.putString(app, app.getString(key), value);
	}

	/** As the host: the service that MobileNetApp binds, created with the settings stored now. */
	protected SOSFrecuentlyService hostService() {
		SOSFrecuentlyService service = Robolectric.buildService(SOSFrecuentlyService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SOSFrecuentlyService.class),
				service.onBind(null));
		return service;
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
