/*
 * Drives the login screen against the server that AppTestBase starts. A known user is saved,
 * logged in and sent to the map. A wrong password, an empty field or a stopped server each end in
 * a toast. Back closes the screen with a result.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ellevo.mobilenet.utils.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

	/**
	 * Fills both fields on a freshly set-up screen and taps login. The login call runs on a
	 * background thread, so callers wait for its outcome.
	 */
	private LoginActivity typeAndTapLogin(String user, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.et_un)).setText(user);
		((EditText) login.findViewById(R.id.et_pw)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	@Test
	public void aKnownUserIsStoredLoggedInAndSeesTheMap() throws Exception {
		setting(R.string.regular_frequency_key, "60000");
		// The login binds the service when a frequency is set, so the binder must be registered
		// before the tap.
		hostService();
		LoginActivity login = typeAndTapLogin(USER, PASSWORD);
		// The dialog is already showing when the click returns because the task's onPreExecute
		// runs on the main thread during execute.
		ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(progress.isShowing());
		assertEquals(app.getString(R.string.login_async_message), shadowOf(progress).getMessage().toString());

		waitUntil(() -> app.isLoggedIn());
		assertFalse(progress.isShowing());
		assertEquals(LocationActivity.class.getName(), nextStarted(login));
		assertEquals(USER, PreferenceHelper.getString(app, "user", ""));
		assertEquals(PASSWORD, PreferenceHelper.getString(app, "password", ""));
		// The stored auth setting holds the forms-auth cookie that the server's answer set, so it
		// begins with that cookie's name.
		assertTrue(PreferenceHelper.getString(app, app.getString(R.string.auth_key), "").startsWith(".ASPXAUTH="));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void aWrongPasswordAnEmptyFieldAndAnUnreachableServerAreToasted() throws Exception {
		typeAndTapLogin(USER, "wrong");
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.login_not_successful_message), ShadowToast.getTextOfLatestToast());

		typeAndTapLogin(USER, "");
		// There is no wait here: the empty-field check toasts during the click, before any network
		// call.
		assertEquals(app.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());

		server.stop();
		typeAndTapLogin(USER, PASSWORD);
		// The count reaches three: one toast for the wrong password, one for the empty field and
		// one for the failed call.
		waitUntil(() -> ShadowToast.shownToastCount() == 3);
		assertEquals(app.getString(R.string.failed_to_invoke_ws_login), ShadowToast.getTextOfLatestToast());
		assertFalse(app.isLoggedIn());
	}

	@Test
	public void backClosesWithResultSeven() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertEquals(7, shadowOf(login).getResultCode());
		// Result code 7 is the same code the map screen returns when the user exits in ExitTest.
		assertEquals("CLOSE", shadowOf(login).getResultIntent().getAction());
	}
}
