/*
 * Starts SplashActivty under Robolectric and checks where it leads: the next activity it started,
 * the toast or dialog it shows, whether app reports a login, and whether the process was killed.
 * Network failures are made with a port where nothing listens or with no active network.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import fleetserver.FleetServer;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The launcher logs in with the stored user, or asks for one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	/**
	 * Asserts the latest dialog is showing the given message, resolved through the dialog's own
	 * context, and returns it so a button can be clicked.
	 */
	private static AlertDialog shownDialog(int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(dialog.getContext().getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void withNoStoredUserTheSplashOpensTheLoginScreen() {
		SplashActivty splash = Robolectric.setupActivity(SplashActivty.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(splash));
	}

	@Test
	public void aStoredUserThatTheServerKnowsIsLoggedInAndSeesTheMap() throws Exception {
		SplashActivty splash = startWithStoredUser(PASSWORD);
		assertEquals(LocationActivity.class.getName(), nextStarted(splash));
		assertTrue(app.isLoggedIn());
	}

	@Test
	public void refusedStoredCredentialsAreToldAndAskedForAgain() throws Exception {
		SplashActivty splash = startWithStoredUser("wrong");
		assertEquals(app.getString(R.string.login_not_successful_message), ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), nextStarted(splash));
		assertFalse(app.isLoggedIn());
	}

	@Test
	public void anUnreachableServerOffersARetryThatLogsInAgain() throws Exception {
		int port;
		// Binding port 0 picks a free port; closing it at once leaves nothing listening there, so
		// the login meets a network error.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		setting(R.string.port_key, String.valueOf(port));
		SplashActivty splash = startWithStoredUser(PASSWORD);
		AlertDialog dialog = shownDialog(R.string.error_login_network);

		// A server is started on that port only after the error dialog shows, so the retry reaches
		// it; stopping it in finally frees the port.
		FleetServer late = new FleetServer(port, FleetServer.DEFAULT_DATA);
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
			assertEquals(LocationActivity.class.getName(), nextStarted(splash));
		} finally {
			late.stop();
		}
	}

	@Test
	public void withNoNetworkTheErrorDialogsCancelExits() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the splash show the no-network dialog, whose cancel button
		// must kill the process.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		startWithStoredUser(PASSWORD);
		shownDialog(R.string.error_network_connection).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void resultSevenExitsAndAfterTheMapAlsoLogsOut() throws Exception {
		SplashActivty splash = Robolectric.setupActivity(SplashActivty.class);
		Intent login = shadowOf(splash).getNextStartedActivity();
		// Result code 7 with action CLOSE from the login screen kills the process; the second case
		// sends it from the map after a stored login and must also log out.
		shadowOf(splash).receiveResult(login, 7, new Intent().setAction("CLOSE"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// Cleared so the second kill check cannot pass on the first kill.
		ShadowProcess.clearKilledProcesses();
		splash = startWithStoredUser(PASSWORD);
		Intent map = shadowOf(splash).getNextStartedActivity();
		shadowOf(splash).receiveResult(map, 7, new Intent().setAction("CLOSE"));
		assertFalse(app.isLoggedIn());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
