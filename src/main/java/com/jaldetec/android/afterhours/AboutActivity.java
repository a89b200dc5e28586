package com.jaldetec.android.afterhours;

import android.app.Activity;
import android.net.Uri;

public class AboutActivity extends Activity {
	public void updateSchedule() {}
	public void twitterCallback(Uri uri) {}
}
