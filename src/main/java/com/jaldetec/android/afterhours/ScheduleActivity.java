/*
 * Builds the schedule tab. onCreate sets the date label and fonts, then starts a DownloadTask
 * whose handler hides the progress bar, stores the text in schedule and reruns search. search is
 * both the button's click target and the refresh after each download, so the view always shows the
 * latest text filtered by what the field holds now.
 */
package com.jaldetec.android.afterhours;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
 * Today's date and the station's schedule, one programme a line. The schedule is downloaded when
 * the tab opens and at each updateSchedule; a search shows only the lines holding its text.
 */
public class ScheduleActivity extends Activity {

	private static final String TAG = ScheduleActivity.class.getSimpleName();

	private static final String SCHEDULE_URL = "http://www.radio-station.example/schedule.txt";

	private TextView scheduleView;
	private TextView searchField;
	private View progressBar;
	/** The last download: empty before the first lands, null when it failed. */
	private String schedule = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule);
		scheduleView = (TextView) findViewById(R.id.scheduleView);
		searchField = (TextView) findViewById(R.id.searchField);
		progressBar = findViewById(R.id.progressBar);
		TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
		dateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()));
		Typeface font = FontHelper.regularFont(this);
		dateLabel.setTypeface(font);
		searchField.setTypeface(font);
		((TextView) findViewById(R.id.search_button)).setTypeface(font);
		scheduleView.setTypeface(FontHelper.lightFont(this));
		// Runs last, once the views that the download handler and search touch have been found.
		updateSchedule();
	}

	public void updateSchedule() {
		DownloadTask task = new DownloadTask();
		task.setHandler(new DownloadTask.DownloadHandler() {
			public void handleDownload(DownloadTask task, String result) {
				progressBar.setVisibility(View.GONE);
				schedule = result;
				// A null view is fine here because search never reads its argument.
				search(null);
			}
		});
		try {
			URL url = new URL(SCHEDULE_URL);
			progressBar.setVisibility(View.VISIBLE);
			task.execute(url);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Malformed schedule URL", e);
		}
	}

	/** Click handler of the search button. An empty field shows the whole schedule. */
	public void search(View view) {
		if (schedule == null) {
			scheduleView.setText(R.string.offline_message);
			return;
		}
		// Matching ignores case and surrounding spaces. An empty query is contained in every line,
		// so all lines show. For example, the query " News" becomes "news" and matches "Late
		// news".
		String query = searchField.getText().toString().trim().toLowerCase();
		StringBuilder lines = new StringBuilder();
		// Splits on LF or CRLF, so both line endings give the same lines; split also drops
		// trailing empty lines.
		for (String line : schedule.split("\r?\n")) {
			if (line.toLowerCase().contains(query))
				lines.append(lines.length() > 0 ? "\n" : "").append(line);
		}
		scheduleView.setText(lines);
	}
}
