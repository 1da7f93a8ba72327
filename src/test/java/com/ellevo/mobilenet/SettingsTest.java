/*
 * Sets each preference through the settings screen's own widgets and checks that the app's getters
 * read the stored values. Numeric getters return them converted to numbers.
 */
package com.ellevo.mobilenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.text.method.DigitsKeyListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What is chosen in the settings is what the app reads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	@Test
	public void theValuesChosenAreWhatTheAppReads() {
		SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
		EditTextPreference radius = (EditTextPreference) settings.findPreference(app.getString(R.string.ratio_key));
		// The radius field accepts digits only.
		assertTrue(radius.getEditText().getKeyListener() instanceof DigitsKeyListener);

		radius.setText("25");
		((EditTextPreference) settings.findPreference(app.getString(R.string.ip_key))).setText("10.1.2.3");
		((EditTextPreference) settings.findPreference(app.getString(R.string.port_key))).setText("9090");
		((EditTextPreference) settings.findPreference(app.getString(R.string.id_key))).setText("8004");
		((EditTextPreference) settings.findPreference(app.getString(R.string.company_key))).setText("7");
		((ListPreference) settings.findPreference(app.getString(R.string.unit_key))).setValueIndex(2);
		((ListPreference) settings.findPreference(app.getString(R.string.protocol_key))).setValueIndex(1);
		((ListPreference) settings.findPreference(app.getString(R.string.emergency_duration_key))).setValueIndex(0);

		// The text 25 stored by the radius field reads back as the integer 25.
		assertEquals(25, app.getRadio());
		assertEquals("10.1.2.3", app.getServerIP());
		assertEquals(9090, app.getServerPort());
		assertEquals("8004", app.getDeviceID());
		assertEquals(7, app.getCompanyID());
		// Index 2 of the unit list reads back as 3, so that list's values are not its zero-based
		// indexes.
		assertEquals(3, app.getMeasureUnit());
		// Likewise, index 1 of the protocol list reads back as 2.
		assertEquals(2, app.getProtocol());
	}
}
