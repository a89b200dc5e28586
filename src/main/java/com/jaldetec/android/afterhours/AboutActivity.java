/*
 * Shows the about screen and sets its text view in the light typeface that FontHelper gives for
 * this context.
 */
package com.jaldetec.android.afterhours;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.about_view)).setTypeface(FontHelper.lightFont(this));
	}
}
