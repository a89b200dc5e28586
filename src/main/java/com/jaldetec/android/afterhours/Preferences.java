/*
 * Keys and defaults for the private SharedPreferences file named by FILENAME.
 */
package com.jaldetec.android.afterhours;

public class Preferences {

	public static final String FILENAME = "AfterhoursPreferences";
	
	public static final String BITRATE = "Bitrate";
	/**
	 * PlaybackService fills these bitrate values into the playlist name, and 48 also selects the
	 * AAC player.
	 */
	public static final int BITRATE_48K = 48;
	public static final int BITRATE_96K = 96;
	public static final int BITRATE_192K = 192;
	
	public static final int DEFAULT_BITRATE = BITRATE_192K;
	
	public static final String TWITTER_OAUTH_KEY = "TwitterOauthKey";
	public static final String TWITTER_OAUTH_SECRET = "TwitterOauthSecret";
	
	public static final String FACEBOOK_ACCESS_TOKEN = "FacebookAccessToken";
	
	/**
	 * When true, playback is refused or stopped on a mobile network.
	 */
	public static final String WIFI_ONLY = "IsWiFiOnly";
	public static final boolean DEFAULT_WIFI_MODE = false;
}
