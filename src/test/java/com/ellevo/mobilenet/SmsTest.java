/*
 * Tests texting a radar device. Selecting Taylor's marker and tapping the action bar opens the SMS
 * popup for that device. Send texts the typed message with the chosen command appended. The
 * radio's broadcast result then decides whether the message is filed and the popup closes.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Texting the device of a marker. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest extends AppTestBase {

	/**
	 * Runs the radar, selects Taylor's marker and builds the popup from the intent the map screen
	 * starts, checking that it names Taylor.
	 */
	private SMSPopup popupForTaylor() throws Exception {
		LocationActivity activity = openMap();
		GoogleMap map = radar(activity);
		map.onMarkerClickListener.onMarkerClick(marker(map, "Taylor"));
		activity.findViewById(R.id.marker_actions).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SMSPopup.class.getName(), intent.getComponent().getClassName());
		assertEquals("Taylor", intent.getStringExtra("name"));
		return Robolectric.buildActivity(SMSPopup.class, intent).setup().get();
	}

	/** As the radio: reports the send's outcome through the broadcast that the app asked for. */
	private void radioReports(int resultCode) {
		// Sent as an ordered broadcast with an initial result code because the popup's receiver
		// reads the outcome from that code, as with SmsManager's sent intent.
		app.sendOrderedBroadcast(new Intent(SMSPopup.ACTION_SMS_SENT), null, null, null, resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTypedMessageWithACommandIsTextedToTheDeviceAndFiled() throws Exception {
		SMSPopup popup = popupForTaylor();
		((EditText) popup.findViewById(R.id.edit_smspopup)).setText("Call base ");
		((Spinner) popup.findViewById(R.id.spinner_commands_smspopup)).setSelection(2);
		// Idles so the spinner's selection is delivered before the send.
		shadowOf(Looper.getMainLooper()).idle();
		popup.findViewById(R.id.send_smspopup).performClick();

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		// The number comes from the data for Taylor's device, not from anything typed.
		assertEquals("+15550104", sent.getDestinationAddress());
		assertEquals("Call base LOCATE", sent.getText());

		radioReports(Activity.RESULT_OK);
		// Only a RESULT_OK report files the message into the SMS provider.
		ContentValues filed = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("+15550104", filed.getAsString("address"));
		assertEquals("Call base LOCATE", filed.getAsString("body"));
		assertEquals(app.getString(R.string.quick_reply_msg_sent), ShadowToast.getTextOfLatestToast());
		// A successful send closes the popup.
		assertTrue(popup.isFinishing());
	}

	@Test
	public void aFailedSendKeepsThePopupOpenAndEmptyTextIsRefused() throws Exception {
		SMSPopup popup = popupForTaylor();
		// With no text typed, send only toasts.
		popup.findViewById(R.id.send_smspopup).performClick();
		assertEquals(app.getString(R.string.error_empty_msg), ShadowToast.getTextOfLatestToast());

		EditText text = popup.findViewById(R.id.edit_smspopup);
		// 200 characters are typed, but the field caps its length at 160, the length of one SMS.
		text.setText(new String(new char[200]).replace('\0', 'x'));
		assertEquals(160, text.length());
		popup.findViewById(R.id.send_smspopup).performClick();
		// A generic failure neither closes the popup nor files anything.
		radioReports(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertFalse(popup.isFinishing());
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

		// Cancel is the way out after a failed send.
		popup.findViewById(R.id.popup_button_cancel).performClick();
		assertTrue(popup.isFinishing());
	}
}
