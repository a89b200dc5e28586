/*
 * Robolectric tests for tabs 0 to 3: radio, settings, about and schedule. The app launches on the
 * first tab call, and later calls reuse the same tab bar. Results are read from views, from the
 * preferences file the app writes and from Host's playback service, whose state changes are
 * awaited. The schedule test compares against Host.station's own schedule.txt, then repoints the
 * station's docs folder to force a new load and a failed one.
 */
package com.jaldetec.android.afterhours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @After
    public void end() throws Exception {
        Host.end();
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is null until the first tab call launches the app.
     */
    private ViewGroup tabBar;

    private Activity tab(int i) throws Exception {
        if (tabBar == null)
            tabBar = Host.launch().findViewById(R.id.tabs);
        // Each click makes that tab's activity current, and Host.current returns it afterwards.
        tabBar.getChildAt(i).performClick();
        return Host.current();
    }

    private static SharedPreferences prefs(Activity a) {
        // This is the app's own preferences file, so the tests read what the settings tab stored.
        return a.getSharedPreferences(Preferences.FILENAME, Activity.MODE_PRIVATE);
    }

    @Test
    public void bitrateRestartsPlayback() throws Exception {
        tab(0).findViewById(R.id.play_button).performClick();
        // Playback must reach PLAYING first so that the bitrate change has a stream to restart.
        Host.await(() -> Host.service.state() == IPlayer.STATE_PLAYING);
        Activity settings = tab(1);
        settings.findViewById(R.id.bitrate96k).performClick();
        assertEquals(96, prefs(settings).getInt(Preferences.BITRATE, 0));
        assertTrue(settings.findViewById(R.id.bitrate96k).isSelected());
        assertFalse(settings.findViewById(R.id.bitrate192k).isSelected());
        // CONNECTING right after the click shows that the restart happens within the click itself.
        assertEquals(IPlayer.STATE_CONNECTING, Host.service.state());
        Host.await(() -> Host.service.state() == IPlayer.STATE_PLAYING);
        Object source = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(Host.service, "player"))
                .getDataSource();
        assertTrue(((String) ReflectionHelpers.getField(source, "dataSource")).endsWith("/stream/96k"));
        // This stops playback so the stream connection doesn't outlive the test.
        Host.service.stop();
    }

    @Test
    public void wifiOnlyStopsMobilePlayback() throws Exception {
        Activity settings = tab(1);
        // wifi_on stores WIFI_ONLY true and deselects wifi_off.
        settings.findViewById(R.id.wifi_on).performClick();
        assertTrue(prefs(settings).getBoolean(Preferences.WIFI_ONLY, false));
        assertFalse(settings.findViewById(R.id.wifi_off).isSelected());
        Activity radio = tab(0);
        // The network becomes mobile after the setting and before play, so the play click meets
        // wifi-only on a mobile link.
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        radio.findViewById(R.id.play_button).performClick();
        Host.idle();
        // Instead of playing, a dialog shows and the service stays STOPPED.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(IPlayer.STATE_STOPPED, Host.service.state());
    }

    @Test
    public void aboutShowsText() throws Exception {
        TextView about = tab(2).findViewById(R.id.about_view);
        assertTrue(about.isShown());
        assertEquals(about.getContext().getString(R.string.about_text), about.getText().toString());
    }

    @Test
    public void scheduleLoadsSearchesAndRefreshes() throws Exception {
        Activity schedule = tab(3);
        TextView view = schedule.findViewById(R.id.scheduleView);
        TextView field = schedule.findViewById(R.id.searchField);
        View progress = schedule.findViewById(R.id.progressBar);
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()),
                ((TextView) schedule.findViewById(R.id.dateLabel)).getText().toString());
        // Right after the tab opens, the load is still pending. Progress turns GONE once the text
        // arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        Host.await(() -> progress.getVisibility() == View.GONE);
        // The file is trimmed because the view shows the schedule without the trailing newline.
        String all = new String(Files.readAllBytes(new File(Host.station.docs, "schedule.txt").toPath())).trim();
        assertEquals(all, view.getText().toString());
        // Search ignores case. "NIGHT" matches Night Drive and Midnight Blues, kept in file order
        // and joined by newlines.
        field.setText("NIGHT");
        schedule.findViewById(R.id.search_button).performClick();
        assertEquals("22:00 Night Drive\n00:00 Midnight Blues", view.getText().toString());
        // An empty query shows the whole schedule again.
        field.setText("");
        schedule.findViewById(R.id.search_button).performClick();
        assertEquals(all, view.getText().toString());
        File docs = Host.station.docs;
        // docs is restored in finally so later tests get the original folder even if an assertion
        // fails.
        try {
            Host.station.docs = tmp.newFolder();
            Files.write(new File(Host.station.docs, "schedule.txt").toPath(), "21:00 Late Show\n".getBytes());
            // Reopening the tab reloads. Progress shows again, and the new file's single line
            // replaces the text.
            tab(3);
            assertEquals(View.VISIBLE, progress.getVisibility());
            Host.await(() -> progress.getVisibility() == View.GONE);
            assertEquals("21:00 Late Show", view.getText().toString());
            // An empty folder has no schedule.txt, so the station answers 404 and the view shows
            // the offline message.
            Host.station.docs = tmp.newFolder();
            tab(3);
            Host.await(() -> progress.getVisibility() == View.GONE);
            assertEquals(schedule.getString(R.string.offline_message), view.getText().toString());
        } finally {
            Host.station.docs = docs;
        }
    }
}
