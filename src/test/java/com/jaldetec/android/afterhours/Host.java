/*
 * Brings up a full app run under Robolectric. startServers runs once per JVM and routes plain HTTP
 * through Station. launch then sets a WiFi network, binds a real PlaybackService, builds
 * AfterhoursActivity and sends every tab change to showTab, which starts and swaps tab activities
 * by hand. The media player shadow reads its data source on a daemon thread, so the stream is
 * really pulled. Tests call launch first and end last, and use idle and await to let main-thread
 * and background work land.
 */
package com.jaldetec.android.afterhours;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.FacebookServer;
import standin.Station;
import standin.TwitterServer;

/**
 * The device's part of a run under Robolectric, for the start and the tests: the stand-in servers
 * on loopback, the tab activities that ShadowTabHost does not start, the binding to a real
 * PlaybackService and a media player that reads its data source.
 */
public final class Host {

    public static Station station;
    public static TwitterServer twitter;
    public static FacebookServer facebook;
    public static PlaybackService service;
    public static ActivityController<AfterhoursActivity> main;
    /**
     * Tab controllers keyed by tab tag, so each tab's activity is built once and afterwards only
     * paused and resumed.
     */
    private static final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
    /**
     * The tag of the tab whose activity is resumed now; null before the first showTab.
     */
    private static String shownTag;

    private Host() {
    }

    /** Starts the stand-in servers once for the JVM and points the app at them. */
    public static synchronized void startServers() throws Exception {
        // The servers are static and outlive each test, so later launches reuse them.
        if (station != null)
            return;
        File data = new File("src/test/resources");
        station = new Station(new File(data, "station-titles.txt"), new File(data, "station"));
        // Routes the JVM's plain HTTP connections, the app's included, through the port Station
        // listens on. Java's default leaves loopback hosts off the proxy, so the StreamProxy port
        // on localhost is reached directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(station.start()));
        twitter = new TwitterServer();
        twitter.start();
        facebook = new FacebookServer();
        facebook.start();
    }

    /** Launches the app from the manifest's launcher intent on a WiFi network, the Radio tab showing. */
    public static AfterhoursActivity launch() throws Exception {
        startServers();
        Application app = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Every new MediaPlayer gets a media info provider that starts reading its source, as
        // decoding would on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ShadowMediaPlayer.setMediaInfoProvider(
                source -> read(shadow, source)));
        service = Robolectric.buildService(PlaybackService.class).create().get();
        // bindService for PlaybackService then connects to this service's binder, so the app talks
        // to the same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.onBind(null));
        tabs.clear();
        shownTag = null;
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(AfterhoursActivity.class, launcher).create();
        TabHost tabHost = main.get().getTabHost();
        // Set before the first tab is shown, so every later change, by tap or by code, goes
        // through showTab.
        tabHost.setOnTabChangedListener(tag -> showTab(tag));
        showTab(tabHost.getCurrentTabTag());
        main.start().resume().visible();
        idle();
        return main.get();
    }

    /** What LocalActivityManager does on a device: the tab's activity, started once, in the tab content. */
    private static void showTab(String tag) {
        AfterhoursActivity parent = main.get();
        ShadowTabHost shadowTabHost = Shadow.extract(parent.getTabHost());
        ViewGroup content = parent.findViewById(android.R.id.tabcontent);
        // The leaving tab is only paused, not stopped, so it keeps its state when shown again.
        if (shownTag != null)
            tabs.get(shownTag).pause();
        shownTag = tag;
        ActivityController<? extends Activity> tab = tabs.get(tag);
        if (tab == null) {
            Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowTabHost.getSpecByTag(tag)))
                    .getContentAsIntent();
            tab = Robolectric.buildActivity(activityClass(intent), intent);
            // Set before create, so the tab's getParent returns the host, which ShareActivity's
            // dialogContext relies on.
            shadowOf(tab.get()).setParent(parent);
            tab.create().start();
            tabs.put(tag, tab);
        }
        tab.resume();
        content.removeAllViews();
        // The tab's decor view becomes the only child of the tab content, so findViewById and
        // clicks on the host reach it. It is then registered as the group's current activity for
        // current().
        content.addView(tab.get().getWindow().getDecorView());
        ((ShadowActivityGroup) Shadow.extract(parent)).setCurrentActivity(tab.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The media player's reading of its data source: until it is stopped, reset or given another. */
    private static ShadowMediaPlayer.MediaInfo read(ShadowMediaPlayer shadow, DataSource source) {
        String url = ReflectionHelpers.getField(source, "dataSource");
        Thread reader = new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                byte[] buffer = new byte[4096];
                // The identity check ends a reader as soon as setDataSource gives the player a new
                // source object.
                while (shadow.getDataSource() == source && playing(shadow.getState()) && in.read(buffer) != -1) {
                    // the device decodes and sounds these bytes
                }
            } catch (Exception e) {
                // the stream ended
            }
        }, "MediaPlayer reader");
        // A daemon thread, so a reader blocked on a stream never keeps the JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // The second argument, 0, makes preparation complete with no delay.
        return new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0); // a live stream does not end
    }

    private static boolean playing(ShadowMediaPlayer.State state) {
        return state == ShadowMediaPlayer.State.INITIALIZED || state == ShadowMediaPlayer.State.PREPARING
                || state == ShadowMediaPlayer.State.PREPARED || state == ShadowMediaPlayer.State.STARTED;
    }

    public static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** The controller of the tab activity showing now, to take it off the screen and back. */
    public static ActivityController<? extends Activity> tab() {
        return tabs.get(shownTag);
    }

    /** The tab activity showing now. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T current() {
        return (T) main.get().getCurrentActivity();
    }

    /** Ends the run as the device would: the streams end and the background work lands. */
    public static void end() throws InterruptedException {
        // Stopping the proxy closes its client sockets, which ends the relays.
        ReflectionHelpers.<StreamProxy>getField(service, "proxy").stop();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until no AsyncTask runs or waits in the queue, so no download lands in the next
        // test.
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    /** Runs the main looper until it is idle. */
    public static void idle() {
        // Runs only tasks already due; delayed tasks need idleFor, as the timer test does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds of background work. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // For example, a condition that turns true 300 ms in returns after about 15 rounds of idle
        // plus a 20 ms sleep.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
