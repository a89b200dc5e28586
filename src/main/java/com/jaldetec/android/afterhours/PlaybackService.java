/*
 * Plays a radio stream from a service that clients bind to for an IPlayer. play() checks the
 * network and the WiFi-only setting, sets the state to connecting and downloads a playlist in an
 * AsyncTask. The playlist's first stream line goes through the local StreamProxy to the AAC player
 * at bitrate 48, and to MediaPlayer otherwise. Playing is set only if the state is still
 * connecting when the chosen player is ready, so a stop made meanwhile wins. Every state change
 * goes through setState to the single callback, and one reused notification shows status.
 * Connectivity broadcasts, bitrate changes and audio focus events can stop, restart or mute
 * playback.
 */
package com.jaldetec.android.afterhours;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.evratec.ah.AudioFocusHelper;
import com.evratec.ah.SupportOnAudioFocusChangeListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PlaybackService extends Service implements IPlayer,
        SupportOnAudioFocusChangeListener, StreamProxy.ErrorCallback {

    private static final String TAG = PlaybackService.class.getSimpleName();
	private static final int NOTIFICATION_ID = 1;
	private static final int MAX_RETRIES_COUNT = 5;
	
	private MediaPlayer player;
	private WifiManager.WifiLock wifiLock;
	/**
	 * One of the IPlayer STATE values; it is written only in setState, so the callback hears of
	 * each change.
	 */
	private int state;
	private int retries;
	private Notification notification;
	private NotificationManager notificationManager;
	private StreamProxy proxy;
	private IPlayerCallback callback;
	private AACPlayer aacPlayer;
	/**
	 * Bitrate of the playlist being played or last played; it chooses which player starts and
	 * which one stopTemporarily stops.
	 */
	private int mBitrate;
    private static final int MSG_PLAYER_STARTED = 0;
    private long playStartTime;
	private AudioFocusHelper mAudioFocusHelper;
	private PreferencesWatcher watcher;
	private AudioManager mAudioManager;
	private String streamTitle = "";
	
	/**
	 * Losing all networks stops playback and shows a toast with the system's reason or a default
	 * text; a failover onto mobile data stops playback only when WiFi-only is set.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				stop();
				String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
				if (reason == null) {
					reason = getString(R.string.network_unavailable);
				}
				Toast.makeText(PlaybackService.this, reason, Toast.LENGTH_SHORT).show();
			} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false)) {
				NetworkInfo failOver = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if ((failOver != null && failOver.getType() == ConnectivityManager.TYPE_MOBILE) && 
						getSharedPreferences(Preferences.FILENAME, MODE_PRIVATE).getBoolean(Preferences.WIFI_ONLY, Preferences.DEFAULT_WIFI_MODE)) {
					stop();
					Toast.makeText(PlaybackService.this, R.string.wifi_only_enabled, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

    /**
     * Bound to the looper of the thread that constructs the service. It turns the AAC player's
     * start notice into the same connecting-to-playing step as onPrepared, but without a start
     * call, since the AAC player is already playing.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (STATE_CONNECTING == state) {
                if (mAudioFocusHelper != null)
                    mAudioFocusHelper.requestFocus();
                startForeground(NOTIFICATION_ID, createNotification(null, true));
                playStartTime = System.currentTimeMillis();
                setState(STATE_PLAYING);
            }
        }
    };
	
	public class PlayerBinder extends Binder {	
		
		/**
		 * Binding clients get the service object itself as an IPlayer, which works only within the
		 * same process.
		 */
		public IPlayer getService()	{
			return PlaybackService.this;
		}
	}
	
	private final IBinder binder = new PlayerBinder();
	
	private class PreferencesWatcher implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		private static final String URL_FORMAT = "http://www.radio-station.example/%dk.m3u";
		/**
		 * Starts from the stored setting and is updated on change; play(URL) copies it into
		 * mBitrate.
		 */
		private int bitrate = Preferences.DEFAULT_BITRATE;
		
		public PreferencesWatcher(Context context) {
			SharedPreferences settings = context.getSharedPreferences(Preferences.FILENAME, Context.MODE_PRIVATE);
			bitrate = settings.getInt(Preferences.BITRATE, Preferences.DEFAULT_BITRATE);
			settings.registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			if (key.equals(Preferences.BITRATE)) {
				int newBitrate = sharedPreferences.getInt(key, Preferences.DEFAULT_BITRATE);
				// A changed bitrate restarts only a stream that is already playing; while
				// connecting, the playlist being downloaded keeps the bitrate it started with.
				if (newBitrate != bitrate) {
					bitrate = newBitrate;
					if (STATE_PLAYING == state) {
						stop();
						play();
					}
				}
			}
		}
		
		public URL streamURL() {
			return streamURL(bitrate);
		}
		
		/**
		 * Fills the bitrate into URL_FORMAT, so 96 gives a playlist name ending in 96k.m3u; a
		 * malformed result is logged and null is returned.
		 */
		public URL streamURL(int bitrate) {
			URL streamURL = null;
			try {
				streamURL = new URL(String.format(URL_FORMAT, bitrate));
			} catch (MalformedURLException e) {
				Log.e(TAG, "Malformed stream URL", e);
			}
			return streamURL;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        // The WiFi lock is taken once at creation and held until onDestroy, whether or not
        // anything is playing.
        if (null == wifiLock) {
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlaybackLock");
            if (!wifiLock.isHeld())
            	wifiLock.acquire();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
        	mAudioFocusHelper = new AudioFocusHelper(this, this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        watcher = new PreferencesWatcher(this);
        IntentFilter connectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, connectionFilter);
        
		// The proxy is started before any play so that configurePlayer can read its port.
		proxy = new StreamProxy(this);
		proxy.init();
		proxy.start();
		
        Log.i(TAG, "create called");
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        	public void onPrepared(MediaPlayer player) {
        		// If stop ran while the player was preparing, the state is no longer connecting
        		// and the prepared player is left unstarted.
        		if (STATE_CONNECTING == state) {
                    if (mAudioFocusHelper != null)
                        mAudioFocusHelper.requestFocus();
        			startForeground(NOTIFICATION_ID, createNotification(null, true));
        			player.start();
                    playStartTime = System.currentTimeMillis();
        			setState(STATE_PLAYING); 
        		}
        	}
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        	@Override
			public boolean onError(MediaPlayer player, int what, int extra) {
        		Log.d(TAG, "Player error occured");
        		// With MAX_RETRIES_COUNT at 5, errors one to four download the playlist again and
        		// the fifth resets the player and stops. These retries skip play()'s network
        		// checks and do not reset the count.
        		retries++;
        		if (retries < MAX_RETRIES_COUNT)
        			play(watcher.streamURL());
        		else {
        			retries = 0;
        			player.reset();
        			setState(STATE_STOPPED);
        			notificationManager.notify(NOTIFICATION_ID, createNotification("Stopped", false));
        			Toast.makeText(PlaybackService.this, R.string.playback_error, Toast.LENGTH_SHORT).show();
        		}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// a completion listener.
				return true;
			}
        });

        aacPlayer = new AACPlayer(new PlayerCallback() {
            @Override
            public void playerStarted() {
                mHandler.sendEmptyMessage(MSG_PLAYER_STARTED);
            }

            @Override
            public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
                // not currently used
            }

            @Override
            public void playerStopped(int perf) {
                // not currently used
            }

            @Override
            public void playerException(Throwable t) {
                Log.w(TAG, "Player exception", t);
                // The stop, its notice and the toast run on the service's thread, as onError does.
                mHandler.post(new Runnable() {
                    public void run() {
                        // Skipped once stopped, so an exception that arrives after a stop raises
                        // no second notice.
                        if (STATE_STOPPED != state)
                            onError(StreamProxy.ERROR_STREAM);
                    }
                });
            }

            @Override
            public void playerMetadata(String key, String value) {
                Log.v(TAG, "Player meta data: " + key + " " + value);
            }
        });
	}
	
	/**
	 * Updates the notification text and ticker and passes the title to the callback;
	 * stopTemporarily clears the title again.
	 */
	public void setStreamTitle(String value) {
		streamTitle = value;
		notificationManager.notify(NOTIFICATION_ID, createNotification(streamTitle, true));
		if (null != callback)
			callback.titleChanged(streamTitle);
	}
	
	private Notification createNotification(String streamTitle, boolean showUI) {
		// One Notification is built lazily and reused. Its flags and tap intent are fixed by the
		// first call; later calls change only the time, ticker and text, and a null title shows
		// the default text.
		if (null == notification) {
			notification = new Notification();
			notification.icon = R.drawable.ic_status;
            if (showUI)
            	notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			Intent notificationIntent = new Intent(this, AfterhoursActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;
		}
		notification.when = System.currentTimeMillis();
		notification.tickerText = streamTitle;
		notification.setLatestEventInfo(this, getString(R.string.app_name),
				streamTitle != null ? streamTitle : getString(R.string.default_notification_text), notification.contentIntent);
		return notification;
	}
	
	private void configurePlayer(String streamURL) {
		// A null stream is reported only while the state is still connecting, so a stop made
		// during the download stays silent.
		if (null != streamURL) {
			if (Preferences.BITRATE_48K == mBitrate) {
                Log.i(TAG, "AAC player detected, playing that");
                aacPlayer.setMetadataEnabled(false);
                // Both players fetch through the proxy: the request URL is localhost at the
                // proxy's port, followed by a slash and the whole stream URL.
                aacPlayer.playAsync("http://localhost:" + proxy.getPort() + "/" + streamURL);
			} else {
				player.reset();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				try {
					player.setDataSource("http://localhost:" + proxy.getPort() + "/" + streamURL);
					player.prepareAsync();
				} catch (IOException e) {
					Log.e(TAG, "MediaPlayer configuration failed", e);
					setState(STATE_STOPPED);
				}
			}
		} else if (STATE_CONNECTING == state) {
			// The playlist could not be downloaded or holds no stream.
			onError(StreamProxy.ERROR_STREAM);
		}
	}
	
	/**
	 * Called by StreamProxy, and when no stream can be found or played. A failing stop() is caught
	 * so the notification and the toast still appear.
	 */
	@Override
	public void onError(int reason) {
		try {
			stop();
		} catch (Exception ex) {
			Log.w(TAG, "exception reporting error, lame", ex);
		}
		notificationManager.notify(NOTIFICATION_ID, createNotification("Stopped", false));
		Toast.makeText(this, R.string.playback_error, Toast.LENGTH_SHORT).show();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(connectionReceiver);
        try {
            // MediaPlayer rejects stop in some states, such as idle, so the exception is ignored
            // and release still runs.
            player.stop();
        } catch (IllegalStateException ise) {
            // ignore exception
        }
        player.release();
        proxy.stop();
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }
        stopForeground(true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "binder: " + binder.toString());
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "onUnbind, state=" + state);
		// Only a stopped service ends itself here, so playback continues after clients unbind;
		// returning true makes later binds call onRebind.
		if (STATE_STOPPED == state) 
			stopSelf();
		return true;
	}

	@Override
	public void onFocusLostTransient(boolean canDuck) {
		// A transient focus loss mutes the music stream instead of stopping it; onFocusGained
		// unmutes it, and a permanent loss stops playback.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}

	@Override
	public void onFocusLost() {
		stop();
	}

	@Override
	public void onFocusGained() {
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}

	@Override
	public void play() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// If there is no active network, or it is not available, the state is set to stopped and a
		// toast is shown.
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
		if (isConnected) {
			// check for WiFi only setting
			if ((activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) && 
					getSharedPreferences(Preferences.FILENAME, MODE_PRIVATE).getBoolean(Preferences.WIFI_ONLY, Preferences.DEFAULT_WIFI_MODE)) {
				Toast.makeText(this, R.string.wifi_only_enabled, Toast.LENGTH_SHORT).show();
			} else {
				// A play started by the user begins a fresh retry count.
				retries = 0;
				play(watcher.streamURL());
			}
		} else {
			setState(STATE_STOPPED);
			Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void play(URL streamURL) {
		setState(STATE_CONNECTING);
		// The player is picked by the bitrate of this playlist, even if the setting changes meanwhile.
		mBitrate = watcher.bitrate;
		// The download runs off the main thread; onPostExecute hands the result to configurePlayer
		// back on the main thread.
		new PlaylistDownloadTask().execute(streamURL);
	}

	@Override
	public void stop() {
		Log.v(TAG, "stop() called");
        stopTemporarily();
        if (mAudioFocusHelper != null)
            mAudioFocusHelper.abandonFocus();
		// Without focus no gain follows to undo the mute of a transient loss.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		notificationManager.notify(NOTIFICATION_ID, createNotification("Stopped", false));
	}
	
	/**
	 * Unlike stop(), this keeps audio focus and the notification. It picks the player by mBitrate,
	 * the bitrate last played, not the current preference. Errors from stopping a player that
	 * is not running are logged and ignored.
	 */
	void stopTemporarily() {
		if (mBitrate == Preferences.BITRATE_48K) {
			try {
				aacPlayer.stop();
			} catch (Exception e) {
				Log.v(TAG, "Unable to stop aac player");
			}
		} else {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				Log.v(TAG, "Unable to stop player.");
			}
		}
		// Clearing the title here means getStreamTitle returns empty text once playback has
		// stopped.
		streamTitle = "";
		setState(STATE_STOPPED);
	}

	@Override
	public int state() {
		return state;
	}
	
	private void setState(int newState) {
		// The callback runs synchronously on the caller's thread, before setState returns.
		state = newState;
		if (null != callback)
			callback.stateChanged(state);
	}
	
	private class PlaylistDownloadTask extends AsyncTask<URL, Void, String> {

		@Override
		protected String doInBackground(URL...playlistURLs) {
			String streamURL = null;
			if (playlistURLs.length > 0) {
				try {
					/*
					 * Get the stream URL from the playlist file
					 */
					URLConnection connection = playlistURLs[0].openConnection();	
					InputStream in = connection.getInputStream();
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						String line;
						// Keeps the first line that is neither empty nor starts with '#', so for
						// the lines '#EXTM3U', '' and 'X' the result is 'X'; if there is no such
						// line, or an IOException occurs, the result is null.
						while (streamURL == null && (line = reader.readLine()) != null) {
							if (line.length() > 0 && !line.startsWith("#")) {
								streamURL = line;
							}
						}
					} finally {
						in.close();
					}
				} catch (IOException ex) {
					Log.e(TAG, "Unable to download playlist", ex);
				}
			}
			return streamURL;
		}
		
		@Override
		protected void onPostExecute(String streamURL) {
			super.onPostExecute(streamURL);
            try {
    			configurePlayer(streamURL);
            } catch (IllegalStateException ex) {
            	Log.w(TAG, "Unable to reconfigure player", ex);
            }
		}
	}
	
	@Override
	public long getPlayStartTime() {
		// Wall-clock milliseconds when playback last began; 0 before playback has ever started.
		return playStartTime;
	}
	
	@Override
	public String getStreamTitle() {
		return streamTitle;
	}
	
	@Override
	public void setCallback(IPlayerCallback cb) {
		callback = cb;
	}
}
