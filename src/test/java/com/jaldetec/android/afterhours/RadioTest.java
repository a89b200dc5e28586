/*
 * Drives the radio tab and PlaybackService end to end. Each test launches the app through Host,
 * clicks the tab's views or calls the service, then waits with Host.await for states, texts,
 * toasts and notifications. Helpers read views, preferences, the play button's background
 * resource, the latest toast and the notification with id 1.
 */
package com.jaldetec.android.afterhours;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Station;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    @After
    public void end() throws Exception {
        Host.end();
        // Restores the docs folder saved in setUp, since playlist points the shared Station at a
        // temporary folder.
        Host.station.docs = docs;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File docs;
    private Context app;
    private RadioActivity radio;
    private PlaybackService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.launch();
        // Saved before any test changes it, so end can put it back.
        docs = Host.station.docs;
        radio = Host.current();
        service = Host.service;
    }

    private <T extends View> T view(int id) {
        return radio.findViewById(id);
    }

    private void play() throws Exception {
        view(R.id.play_button).performClick();
        // performClick returns before playback starts; the state turns to playing only after
        // background work.
        Host.await(() -> service.state() == IPlayer.STATE_PLAYING);
    }

    private void setBitrate(int bitrate) {
        app.getSharedPreferences(Preferences.FILENAME, 0).edit().putInt(Preferences.BITRATE, bitrate).commit();
    }

    private int background() {
        // The resource id the background was created from tells play, pause and connecting apart.
        return shadowOf(view(R.id.play_button).getBackground()).getCreatedFromResId();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Serves the station's playlist for 192k from a folder, in place of its own. */
    private void playlist(String text) throws Exception {
        // Only 192k.m3u is written, so tests using this helper rely on the 192k bitrate.
        Files.write(new File(folder.getRoot(), "192k.m3u").toPath(), text.getBytes());
        Host.station.docs = folder.getRoot();
    }

    @Test
    public void playsAndStopsAt192kThroughMediaPlayer() throws Exception {
        view(R.id.play_button).performClick();
        // Right after the click the service is already connecting, before any network work has
        // run.
        assertEquals(IPlayer.STATE_CONNECTING, service.state());
        assertEquals(R.drawable.img_connecting, background());
        assertFalse(view(R.id.play_button).isEnabled());
        Host.await(() -> service.state() == IPlayer.STATE_PLAYING);
        assertEquals(R.drawable.btn_pause, background());
        assertEquals("WiFi 192k", ((TextView) view(R.id.stream)).getText().toString());
        // Waits for the listeners view to read 1, this test's one open stream.
        Host.await(() -> "1".equals(((TextView) view(R.id.listeners)).getText().toString()));
        assertTrue((shadowOf(service).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Both real time and the looper clock move forward by a second, so the tab's next timer
        // tick shows 00:00:01 whichever clock it reads.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:00:01", ((TextView) view(R.id.time)).getText().toString());

        view(R.id.play_button).performClick();
        assertEquals(IPlayer.STATE_STOPPED, service.state());
        assertEquals(R.drawable.btn_play, background());
        // Stopping closes the stream, so the station's count falls back to 0.
        Host.await(() -> Host.station.listeners() == 0);
    }

    @Test
    public void playsAt48kThroughTheAacPlayerAndOnMobileAt96k() throws Exception {
        setBitrate(Preferences.BITRATE_48K);
        play();
        assertEquals("WiFi 48k", ((TextView) view(R.id.stream)).getText().toString());
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // At 48k the MediaPlayer gets no data source; the AAC player plays instead.
        assertNull(shadowOf(player).getDataSource());
        view(R.id.play_button).performClick();
        assertEquals(IPlayer.STATE_STOPPED, service.state());
        Host.await(() -> Host.station.listeners() == 0);

        setBitrate(Preferences.BITRATE_96K);
        // On a mobile network the stream label reads WWAN instead of WiFi.
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        play();
        assertEquals("WWAN 96k", ((TextView) view(R.id.stream)).getText().toString());
        service.stop();
    }

    @Test
    public void theTabLetsGoOfTheServiceWhileAway() throws Exception {
        play();
        Handler timer = ReflectionHelpers.getField(radio, "timerHandler");
        Runnable tick = ReflectionHelpers.getField(radio, "updateTimeTask");
        // Pausing and stopping the tab must remove the pending timer tick, and resuming must post
        // it again.
        Host.tab().pause().stop();
        assertFalse(timer.hasCallbacks(tick));
        Host.tab().start().resume();
        Host.idle();
        assertTrue(timer.hasCallbacks(tick));

        // Clears the tab's handle on the service; the click must then leave the already playing
        // service as it is.
        ReflectionHelpers.setField(radio, "player", null); // as before the service connects
        view(R.id.play_button).performClick();
        assertEquals(IPlayer.STATE_PLAYING, service.state());
        service.stop();
    }

    @Test
    public void streamTitleReachesTheTabAndTheNotification() throws Exception {
        play();
        TextView title = view(R.id.title);
        List<String> titles = Files.readAllLines(new File("src/test/resources/station-titles.txt").toPath());
        // The title shown must be one of the lines in the titles file Station was built from.
        Host.await(() -> titles.contains(title.getText().toString()));
        // The notification's ticker text must then carry the same title.
        Host.await(() -> title.getText().toString().equals(String.valueOf(notification().tickerText)));
        service.stop();
    }

    @Test
    public void infoSectionsFollowButtonsAndFlingsWithWrapAround() throws Exception {
        play();
        TextSwitcher info = view(R.id.info_switcher);
        TextView infoTitle = view(R.id.info_title);
        String[] expected = {"The station moves", "Tonight", "Tomorrow", "Afterhours plays"};
        // the banner's download follows the four sections'
        Host.await(() -> ((TextView) info.getCurrentView()).getText().toString().startsWith(expected[1])
                && ((TextView) view(R.id.listeners)).getText().length() > 0);
        // Each step pairs with the section index expected after it. Next from section 1 goes to 2,
        // then 3, then wraps to 0. Prev from 0 wraps to 3, then goes to 2.
        int[] steps = {R.id.info_next, R.id.info_next, R.id.info_next, R.id.info_prev, R.id.info_prev};
        int[] sections = {2, 3, 0, 3, 2};
        for (int i = 0; i < steps.length; i++) {
            view(steps[i]).performClick();
            assertEquals(radio.getResources().getStringArray(R.array.info_titles)[sections[i]], infoTitle.getText());
            assertTrue(((TextView) info.getCurrentView()).getText().toString().startsWith(expected[sections[i]]));
        }
        // Starting at section 2, the leftward fling from x 300 to 20 moves to section 3, and the
        // rightward one moves back to 2.
        fling(info.getCurrentView(), 300, 20);
        // 16 is the length of "Afterhours plays".
        assertEquals("Afterhours plays", ((TextView) info.getCurrentView()).getText().toString().substring(0, 16));
        fling(info.getCurrentView(), 20, 300);
        assertEquals(radio.getResources().getStringArray(R.array.info_titles)[2], infoTitle.getText());
        service.stop();
    }

    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Three events 10 ms apart at a fixed y of 100 make a short, fast horizontal swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void wifiOnlyGuardsMobileNetworks() throws Exception {
        app.getSharedPreferences(Preferences.FILENAME, 0).edit().putBoolean(Preferences.WIFI_ONLY, true).commit();
        Host.setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Called on the service, with no dialog, the guard only shows a toast and playback stays
        // stopped.
        service.play();
        assertEquals(radio.getString(R.string.wifi_only_enabled), toast());
        assertEquals(IPlayer.STATE_STOPPED, service.state());

        view(R.id.play_button).performClick();
        // Through the button, a dialog offers to turn WiFi-only off; accepting clears the
        // preference and starts playback.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(app.getSharedPreferences(Preferences.FILENAME, 0).getBoolean(Preferences.WIFI_ONLY, true));
        assertEquals(radio.getString(R.string.toast_wifi_only_mode_turned_off), toast());
        Host.await(() -> service.state() == IPlayer.STATE_PLAYING);

        app.getSharedPreferences(Preferences.FILENAME, 0).edit().putBoolean(Preferences.WIFI_ONLY, true).commit();
        // With WiFi-only back on, a failover broadcast must stop the stream already playing on
        // mobile.
        Intent failover = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_IS_FAILOVER, true)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                        ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
        app.sendBroadcast(failover);
        Host.await(() -> service.state() == IPlayer.STATE_STOPPED);
        assertEquals(radio.getString(R.string.wifi_only_enabled), toast());
    }

    @Test
    public void networkLossStopsAndNoNetworkRefuses() throws Exception {
        play();
        // EXTRA_NO_CONNECTIVITY marks the loss of every network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.await(() -> service.state() == IPlayer.STATE_STOPPED);
        assertEquals(radio.getString(R.string.network_unavailable), toast());

        ShadowToast.reset();
        // With no active network at all, the click must refuse at once and leave playback stopped.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(R.id.play_button).performClick();
        assertEquals(IPlayer.STATE_STOPPED, service.state());
        assertEquals(radio.getString(R.string.network_unavailable), toast());
    }

    @Test
    public void audioFocusMutesUnmutesAndStops() throws Exception {
        play();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss mutes the music stream instead of stopping, and a gain unmutes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A permanent loss while muted stops playback and must also leave the stream unmuted.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(IPlayer.STATE_STOPPED, service.state());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void mediaPlayerErrorsRetryFiveTimesThenStop() throws Exception {
        play();
        ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player"));
        // Four errors each send the service back to connecting and then to playing; the fifth
        // stops it with the playback error toast.
        for (int retry = 1; retry < 5; retry++) {
            player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            assertEquals(IPlayer.STATE_CONNECTING, service.state());
            Host.await(() -> service.state() == IPlayer.STATE_PLAYING);
        }
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(IPlayer.STATE_STOPPED, service.state());
        assertEquals(radio.getString(R.string.playback_error), toast());
        assertEquals("Stopped", String.valueOf(notification().tickerText));
    }

    @Test
    public void streamErrorsStop() throws Exception {
        // Three cases must each end stopped with the playback error: a playlist naming
        // /stream/gone, a playlist with no stream line, and the 48k path with the proxy stopped.
        playlist("#EXTM3U\n" + Station.HOST + "/stream/gone\n");
        stopsWithError();
        playlist("#EXTM3U\n");
        stopsWithError();
        Host.station.docs = docs;
        setBitrate(Preferences.BITRATE_48K);
        ReflectionHelpers.<StreamProxy>getField(service, "proxy").stop(); // the AAC player fails to connect
        stopsWithError();
    }

    private void stopsWithError() throws Exception {
        // Reset first, so await sees this attempt's toast and not an earlier one.
        ShadowToast.reset();
        view(R.id.play_button).performClick();
        Host.await(() -> radio.getString(R.string.playback_error).equals(toast()));
        assertEquals(IPlayer.STATE_STOPPED, service.state());
        assertEquals("Stopped", String.valueOf(notification().tickerText));
    }

    @Test
    public void playlistGivesItsFirstStreamLine() throws Exception {
        // The header, the blank line and the EXTINF line are skipped, and of the two stream lines
        // only the first, 96k, is used.
        playlist("#EXTM3U\n\n#EXTINF:-1,Afterhours\n" + Station.HOST + "/stream/96k\n" + Station.HOST + "/stream/192k\n");
        play();
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // The player's source is a proxy URL ending in the station URL, so playback goes through
        // StreamProxy.
        assertTrue(ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource").toString()
                .endsWith("/" + Station.HOST + "/stream/96k"));
        service.stop();
    }

    @Test
    public void proxyTakesOutTheMetadata() throws Exception {
        StreamProxy proxy = ReflectionHelpers.getField(service, "proxy");
        // Three metadata intervals of audio, so the read crosses two metadata blocks.
        byte[] audio = new byte[3 * Station.METAINT];
        try (InputStream in = new URL("http://localhost:" + proxy.getPort() + "/" + Station.HOST + "/stream/192k").openStream()) {
            new java.io.DataInputStream(in).readFully(audio);
        }
        // Expects every relayed byte to be zero, so any metadata byte left in the relay would
        // break the match.
        assertTrue(Arrays.equals(new byte[audio.length], audio));
    }

    @Test
    public void streamTitleParsing() {
        // Trailing zero padding after the closing quote and semicolon is ignored.
        assertEquals("A - B", StreamProxy.streamTitle("StreamTitle='A - B';StreamUrl='';\0\0"));
        // A lone apostrophe inside the title does not end it.
        assertEquals("It's", StreamProxy.streamTitle("StreamTitle='It's';"));
        // An empty title gives an empty string, not null.
        assertEquals("", StreamProxy.streamTitle("StreamTitle='';"));
        assertNull(StreamProxy.streamTitle("StreamUrl='x';"));
        // A title with no closing quote and semicolon gives null.
        assertNull(StreamProxy.streamTitle("StreamTitle='cut"));
    }
}
