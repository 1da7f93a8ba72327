/*
 * Shows the app settings loaded from the settings XML and passes changes of the regular-frequency
 * setting on to the background service through MobileNetApp. onCreate limits the ratio field's
 * keyboard to digits, then registers a listener on the default shared preferences. Whenever the
 * frequency key changes, that listener parses the chosen list value as an int and sends it; the
 * listener ignores every other key.
 */
package com.ellevo.mobilenet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.method.DigitsKeyListener;

public class SettingsActivity extends PreferenceActivity {

	MobileNetApp app;
	
	/**
	 * Kept in a field because SharedPreferences holds change listeners only weakly, so a listener
	 * held only in a local variable could be garbage-collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	ListPreference  regularFrecuencyListPreference;
	
	SharedPreferences preferences;
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		setContentView(R.layout.preferences_activity);
		
		app=MobileNetApp.getInstance();
		
		preferences=PreferenceManager.getDefaultSharedPreferences(this);
		
		EditTextPreference ratioEditTextPreference= (EditTextPreference) findPreference(getString(R.string.ratio_key));
		// DigitsKeyListener.getInstance() accepts only the digits 0 to 9, with no sign and no
		// decimal point.
		ratioEditTextPreference .getEditText().setKeyListener(DigitsKeyListener.getInstance());
		
		regularFrecuencyListPreference=(ListPreference)findPreference(getString(R.string.regular_frequency_key));
		
		listener= new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				
				// pass the new regular frequency on to the service
				if(key.equals(getString(R.string.regular_frequency_key))){
				
				if (regularFrecuencyListPreference.getValue().equals("0")){
					MobileNetApp.sendMessageToService(0);
				}else{
					// Example: a list value of "15" sends 15 to the service; a value that is not
					// an integer would throw NumberFormatException here.
					MobileNetApp.sendMessageToService(Integer.parseInt(regularFrecuencyListPreference.getValue()));
				}
				
				}
				
			}
		};
		
		preferences.registerOnSharedPreferenceChangeListener(listener);
		
	}
		
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
