/*
 * Reads and writes the bitrate and WiFi-only values in the preferences file named by
 * Preferences.FILENAME. Each click handler commits one value. showSelection then rereads both
 * values and sets the selected state of all five buttons, so the marks always follow what was
 * saved rather than what was tapped.
 */
package com.jaldetec.android.afterhours;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Bitrate and WiFi-only choices. The saved values show as selected buttons; a tap saves the
 * choice, which PlaybackService picks up.
 */
public class SettingsActivity extends Activity {

	private SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		settings = getSharedPreferences(Preferences.FILENAME, MODE_PRIVATE);
		applyFont((ViewGroup) findViewById(R.id.settingsRoot), FontHelper.regularFont(this));
		showSelection();
	}

	/**
	 * Walks the view tree depth first and sets the font on every TextView, buttons included, at
	 * any nesting depth.
	 */
	private void applyFont(ViewGroup group, Typeface font) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup)
				applyFont((ViewGroup) view, font);
			else if (view instanceof TextView)
				((TextView) view).setTypeface(font);
		}
	}

	private void showSelection() {
		int bitrate = settings.getInt(Preferences.BITRATE, Preferences.DEFAULT_BITRATE);
		boolean wifiOnly = settings.getBoolean(Preferences.WIFI_ONLY, Preferences.DEFAULT_WIFI_MODE);
		findViewById(R.id.bitrate48k).setSelected(bitrate == Preferences.BITRATE_48K);
		findViewById(R.id.bitrate96k).setSelected(bitrate == Preferences.BITRATE_96K);
		findViewById(R.id.bitrate192k).setSelected(bitrate == Preferences.BITRATE_192K);
		findViewById(R.id.wifi_on).setSelected(wifiOnly);
		findViewById(R.id.wifi_off).setSelected(!wifiOnly);
	}

	/** Click handler of the bitrate buttons, set in the layout's style. */
	public void bitrateSelected(View view) {
		int id = view.getId();
		// Any id other than the 48k and 96k buttons maps to 192k, so a new bitrate button needs
		// its own case here.
		int bitrate = id == R.id.bitrate48k ? Preferences.BITRATE_48K
				: id == R.id.bitrate96k ? Preferences.BITRATE_96K : Preferences.BITRATE_192K;
		settings.edit().putInt(Preferences.BITRATE, bitrate).commit();
		showSelection();
	}

	/** Click handler of the WiFi-only buttons, set in the layout's style. */
	public void wifiSelected(View view) {
		// One handler serves both buttons: wifi_on saves true, and any other id saves false.
		settings.edit().putBoolean(Preferences.WIFI_ONLY, view.getId() == R.id.wifi_on).commit();
		showSelection();
	}
}
