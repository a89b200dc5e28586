/*
 * Drives the radio screen: it starts and binds to PlaybackService through the parent activity's
 * context each time the screen becomes visible, registers itself as the player's callback, and
 * turns each player state into one of three UI states (stopped, connecting, playing). While
 * playing, a self-reposting one-second task shows the elapsed time and refreshes the listener
 * count in the background every 30 seconds. InfoManager downloads text sections from the
 * configured URLs and lets the user page through them with buttons or horizontal flings. onStop
 * undoes what onStart and the connection set up: it stops the timer, clears the callback and
 * unbinds.
 */
package com.jaldetec.android.afterhours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements IPlayerCallback so the bound service can report state and title changes back to this
 * screen.
 */
public class RadioActivity extends Activity implements IPlayerCallback {
    private static final String TAG = RadioActivity.class.getSimpleName();
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_WIFI_ONLY_ENABLED_ON_MOBILE_NETWORK = 0;
    private Button playButton;
    private View headerView;
    private TextView stream;
    private TextView time;
    private TextView listeners;
    private TextView title;
    private InfoManager infoManager;
    /**
     * Null until the service connects and set back to null on disconnect, so code reachable before
     * connection must check it.
     */
    private IPlayer player;
    private Handler timerHandler = new Handler();
    /**
     * Elapsed time comes from the player's play start time, e.g. 3725000 ms gives interval 3725,
     * hours 1, minutes 2, seconds 5, shown as "01:02:05".
     */
    private Runnable updateTimeTask = new Runnable()
    {
        public void run() {
            long start = player.getPlayStartTime();
            long millis = System.currentTimeMillis() - start;
            int interval = (int) millis / 1000;
            int seconds = interval % 60;
            int minutes = interval % 3600 / 60;
            int hours = interval / 3600;
            time.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            // refresh the listener count every 30 seconds
            if (interval % 30 == 0) {
                downloadBanner();
            }
            // Reposting keeps the loop alive; stopTimer ends it by removing the pending post.
            timerHandler.postDelayed(this, 1000);
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because bindConnections and InfoManager's field
        // initializers look views up with findViewById.
        setContentView(R.layout.radio);
        bindConnections();
        applyStyles();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with disconnectService in onStop, so the screen is bound only while visible.
        connectService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Off screen there is nothing to update; onServiceConnected starts both again.
        stopTimer();
        if (null != player)
            player.setCallback(null);
        // The service was also started, not just bound, so unbinding here does not by itself end
        // it.
        disconnectService();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids fall through and return null.
        Dialog dialog = null;
        switch (id) {
        case DIALOG_WIFI_ONLY_ENABLED_ON_MOBILE_NETWORK:
            dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_wifi_only_enabled_title)
                                                  .setMessage(R.string.dialog_wifi_only_enabled_message)
                                                  .setIcon(android.R.drawable.ic_dialog_alert)
                                                  .setNegativeButton(R.string.dialog_wifi_only_enabled_button_negative, null)
                                                  .setPositiveButton(R.string.dialog_wifi_only_enabled_button_positive, new DialogInterface.OnClickListener() {
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              // Accepting turns the Wi-Fi-only preference off, so
                                                              // the retried onPlay passes the network check.
                                                              SharedPreferences settings = getSharedPreferences(Preferences.FILENAME, MODE_PRIVATE);
                                                              SharedPreferences.Editor editor = settings.edit();
                                                              editor.putBoolean(Preferences.WIFI_ONLY, false);
                                                              editor.commit();
                                                              Toast.makeText(RadioActivity.this, R.string.toast_wifi_only_mode_turned_off, Toast.LENGTH_LONG).show();
                                                              // onPlay never reads its view, so null is accepted.
                                                              onPlay(null);
                                                          }
                                                      }).create();
            break;
        }
        return dialog;
    }

    private void bindConnections() {
        playButton = (Button) findViewById(R.id.play_button);
        headerView = findViewById(R.id.headerView);
        stream = (TextView) findViewById(R.id.stream);
        time = (TextView) findViewById(R.id.time);
        listeners = (TextView) findViewById(R.id.listeners);
        title = (TextView) findViewById(R.id.title);
        // Created last, after the activity's own view references are set.
        infoManager = new InfoManager();
    }

    /**
     * Reads the player without a null check; it is reached only through updateUI, which runs after
     * the player is set.
     */
    private void setActiveState() {
        playButton.clearAnimation();
        playButton.setBackgroundResource(R.drawable.btn_pause);
        playButton.setEnabled(true);
        title.setText(player.getStreamTitle());
        headerView.setVisibility(View.VISIBLE);
        // Shows the network type and stored bitrate, e.g. "WiFi 96k" when on Wi-Fi with 96 stored.
        stream.setText(String.format("%s %dk", getNetworkType(), getBitrate()));
        infoManager.updateInfo();
        infoManager.setInfoVisible(true);
    }

    private void setPendingState() {
        playButton.clearAnimation();
        playButton.setBackgroundResource(R.drawable.img_connecting);
        // The rotation keeps running until one of the state methods calls clearAnimation.
        playButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));
        playButton.setEnabled(false);
        headerView.setVisibility(View.INVISIBLE);
        title.setText("");
        infoManager.setInfoVisible(false);
    }

    private void setPassiveState() {
        playButton.clearAnimation();
        playButton.setBackgroundResource(R.drawable.btn_play);
        playButton.setEnabled(true);
        headerView.setVisibility(View.INVISIBLE);
        title.setText("");
        infoManager.setInfoVisible(false);
    }

    private void applyStyles() {
        Typeface light = FontHelper.lightFont(this);
        Typeface regular = FontHelper.regularFont(this);

        TextView tv = (TextView) findViewById(R.id.streaming_label);
        tv.setTypeface(light);

        tv = (TextView) findViewById(R.id.listeners_label);
        tv.setTypeface(light);

        stream.setTypeface(regular);
        time.setTypeface(light);
        listeners.setTypeface(regular);
        title.setTypeface(regular);
    }

    private void connectService() {
        // Requires this activity to be hosted in a parent activity; the service is started and
        // bound on the parent's context, and disconnectService unbinds from the same one.
        Context context = getParent();
        Intent intent = new Intent(context, PlaybackService.class);
        // Starting before binding keeps the service alive past this binding.
        context.startService(intent);
        context.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void disconnectService() {
        getParent().unbindService(serviceConnection);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service connected");
            // The cast assumes the service returns its PlayerBinder, which hands out the service
            // object directly.
            player = ((PlaybackService.PlayerBinder) service).getService();
            player.setCallback(RadioActivity.this);
            // Callbacks report only later changes, so the UI is brought in line with the current
            // state here.
            updateUI(player.state());
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
            player.setCallback(null);
            player = null;
        }
    };

    /**
     * A press while stopped starts the player; a press while connecting or playing stops it.
     */
    public void onPlay(View view) {
        // Until the service connects there is no player to start.
        if (null == player)
            return;
        // Any other state is ignored.
        switch (player.state()) {
        case IPlayer.STATE_STOPPED:
            if (checkIfWifiOnlyModeEnabled()) {
                player.play();
            }
            break;
        case IPlayer.STATE_CONNECTING:
        case IPlayer.STATE_PLAYING:
            player.stop();
            break;
        }
    }

    /**
     * Returns true when playback may proceed; returns false and shows the dialog only when the
     * active network is mobile and Wi-Fi-only mode is on.
     */
    private boolean checkIfWifiOnlyModeEnabled() {
        boolean result = true;
        ConnectivityManager connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        SharedPreferences settings = getSharedPreferences(Preferences.FILENAME, MODE_PRIVATE);

        // With no active network the check passes and play is still attempted.
        if (activeNetwork != null) {
            final boolean isOnMobileNetwork = (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
            final boolean isWiFiOnlyModeEnabled = settings.getBoolean(Preferences.WIFI_ONLY, Preferences.DEFAULT_WIFI_MODE);

            if (isOnMobileNetwork && isWiFiOnlyModeEnabled) {
                showDialog(DIALOG_WIFI_ONLY_ENABLED_ON_MOBILE_NETWORK);
                result = false;
            }
        }

        return result;
    }

    private void updateUI(int state) {
        switch (state) {
        case IPlayer.STATE_STOPPED:
            setPassiveState();
            stopTimer();
            break;
        case IPlayer.STATE_CONNECTING:
            setPendingState();
            break;
        case IPlayer.STATE_PLAYING:
            setActiveState();
            // The listener count is fetched at once; the timer repeats it later.
            downloadBanner();
            startTimer();
            break;
        }
    }

    private void startTimer() {
        // Removing first stops a repeated PLAYING state from running two update loops.
        timerHandler.removeCallbacks(updateTimeTask);
        timerHandler.post(updateTimeTask);
    }

    private void stopTimer() {
        timerHandler.removeCallbacks(updateTimeTask);
    }

    private void downloadBanner() {
        Log.d(TAG, "Downloading banner...");
        // A new task is made on each call because an AsyncTask instance can execute only once.
        new FetchBannerTask().execute();
    }

    /**
     * Returns an empty string when there is no active network.
     */
    private String getNetworkType() {
        String result = "";
        ConnectivityManager connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

        if (activeNetwork != null) {
            switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                result = "WWAN";
                break;
            case ConnectivityManager.TYPE_WIFI:
                result = "WiFi";
                break;
            case ConnectivityManager.TYPE_WIMAX:
                result = "WiMAX";
                break;
            default:
                result = "???";
                break;
            }
        }

        return result;
    }

    private int getBitrate() {
        SharedPreferences settings = getSharedPreferences(Preferences.FILENAME, MODE_PRIVATE);
        return settings.getInt(Preferences.BITRATE, Preferences.DEFAULT_BITRATE);
    }

    // IPlayerCallback methods
    public void stateChanged(int state) {
        Log.d(TAG, "state changed: " + state);
        updateUI(state);
    }

    public void titleChanged(final String newTitle) {
        Log.d(TAG, "title changed: " + newTitle);
        // Posted to the UI thread because the title text and info views are touched here.
        runOnUiThread(new Runnable() {
                public void run() {
                    title.setText(newTitle);
                    infoManager.updateInfo();
                }
            });
    }

    /**
     * Fetches the current banner off the UI thread and writes its listener count on the UI thread.
     */
    private class FetchBannerTask extends AsyncTask<Void, Void, Banner> {
        @Override
        protected Banner doInBackground(Void... params) {
            return Banner.currentBanner();
        }

        @Override
        protected void onPostExecute(Banner result) {
            super.onPostExecute(result);
            listeners.setText(result.getListeners());
        }
    }

    /**
     * Keeps the downloaded section texts and the index of the one shown; the buttons and flings
     * move that index and refresh the switcher.
     */
    private class InfoManager implements View.OnClickListener {
        /**
         * TITLES and URLS are read by the same section index as sections.
         */
        private final String[] TITLES = getResources().getStringArray(R.array.info_titles);
        private final String[] URLS = getResources().getStringArray(R.array.info_urls);
        private TextView title = (TextView) findViewById(R.id.info_title);
        private TextSwitcher info = (TextSwitcher) findViewById(R.id.info_switcher);
        private String[] sections = new String[4];
        /**
         * The display starts at section 1; its text appears once that download arrives.
         */
        private int currentSection = 1;

        private InfoManager() {
            // One detector is shared by the switcher's text views so a horizontal fling pages
            // sections while ScrollingMovementMethod still scrolls the text vertically.
            final GestureDetector gd = new GestureDetector(RadioActivity.this, new FlingDetector());
            final View.OnTouchListener listener = new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        return gd.onTouchEvent(event);
                    }
                };
            Typeface font = FontHelper.lightFont(RadioActivity.this);
            title.setTypeface(font);
            for (int i = 0, len = info.getChildCount(); i < len; i++) {
                TextView tv = (TextView) info.getChildAt(i);
                tv.setTypeface(font);
                tv.setMovementMethod(new ScrollingMovementMethod());
                tv.setOnTouchListener(listener);
            }
            font = FontHelper.regularFont(RadioActivity.this);
            Button button = (Button) findViewById(R.id.info_prev);
            button.setTypeface(font);
            button.setOnClickListener(this);
            button = (Button) findViewById(R.id.info_next);
            button.setTypeface(font);
            button.setOnClickListener(this);
        }

        public void onClick(View v) {
            if (v.getId() == R.id.info_prev) {
                previous();
            } else
                if (v.getId() == R.id.info_next) {
                    next();
                }
        }

        public void setInfoVisible(boolean visible) {
            final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            title.setVisibility(visibility);
            ((View) info.getParent()).setVisibility(visibility);
        }

        /**
         * Starts one download per URL, tagged with its index; a malformed URL is logged and
         * skipped, leaving its slot unchanged.
         */
        public void updateInfo() {
            for (int i = 0, len = URLS.length; i < len; i++) {
                URL url = null;
                try {
                    url = new URL(URLS[i]);
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Malformed download URL", e);
                }
                if (url != null) {
                    DownloadTask task = new DownloadTask();
                    task.setTag(i);
                    task.setHandler(new DownloadTask.DownloadHandler() {
                            public void handleDownload(DownloadTask task, String result) {
                                // The tag carries the section index back, since the handler has no
                                // other way to know which download finished.
                                Integer n = (Integer) task.getTag();
                                sections[n] = result;
                                // Only the section now on screen is updated in place, without an
                                // animation; the others are just stored for later paging.
                                if (n == currentSection) {
                                    info.setCurrentText(result);
                                }
                            }
                        });
                    task.execute(url);
                }
            }
        }

        private void previous() {
            // Wraps around: from 0, previous goes to sections.length - 1, which is 3 with four
            // slots.
            currentSection = currentSection == 0 ? sections.length - 1 : currentSection - 1;
            info.setOutAnimation(RadioActivity.this, R.anim.right_out);
            info.setInAnimation(RadioActivity.this, R.anim.right_in);
            performTransition();
        }

        private void next() {
            // Wraps around: from 3, next goes to 0.
            currentSection = currentSection == sections.length - 1 ? 0 : currentSection + 1;
            info.setOutAnimation(RadioActivity.this, R.anim.left_out);
            info.setInAnimation(RadioActivity.this, R.anim.left_in);
            performTransition();
        }

        private void performTransition() {
            // A section whose download has not finished still holds its initial value here.
            info.setText(sections[currentSection]);
            // The switcher reuses its views, so the incoming one is scrolled back to the top.
            info.getCurrentView().scrollTo(0, 0);
            title.setText(TITLES[currentSection]);
        }

        class FlingDetector extends GestureDetector.SimpleOnGestureListener {
            /**
             * Largest vertical movement, in pixels, still treated as a horizontal fling.
             */
            private static final int VERTICAL_THRESHOLD = 50;

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d(TAG, "onFling");
                boolean result = false;
                // E.g. a fling from (300, 100) to (120, 120) moves 20 vertically, under the
                // threshold, and moves left, so next() is called.
                if ((Math.abs(e1.getY() - e2.getY())) < VERTICAL_THRESHOLD) {
                    result = true;
                    if (e1.getX() > e2.getX()) {
                        next();
                    } else {
                        previous();
                    }
                }
                // Mostly vertical flings return false so the touch is left to scrolling.
                return result;
            }
        }
    }
}
