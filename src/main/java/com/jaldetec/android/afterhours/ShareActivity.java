/*
 * Offers four ways to share. E-mail and SMS hand prepared text to other apps by intent. Twitter
 * and Facebook use twitter4j and facebook4j clients, which onCreate sets up with any token already
 * saved in the preferences. Each network call runs in a NetworkTask: its done step runs on the
 * main thread after success, and a failure shows the offline toast. Twitter goes through
 * shareOnTwitter, then twitterCallback with the browser's return, then the tweet dialog.
 * Facebook's WebView sign-in hands its code to postLink, which trades it for a token before
 * posting.
 */
package com.jaldetec.android.afterhours;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URL;

import facebook4j.Facebook;
import facebook4j.FacebookFactory;
import facebook4j.PostUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Shares the station by e-mail, SMS, Twitter and Facebook. Twitter's sign-in runs in the browser,
 * which comes back through AfterhoursActivity to twitterCallback; Facebook's runs in a WebView
 * dialog. The tokens are kept in the preferences, so later shares skip the sign-in.
 */
public class ShareActivity extends Activity {

	private static final String TAG = ShareActivity.class.getSimpleName();

	private static final String CONSUMER_KEY = "CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "CONSUMER_SECRET";
	/** The manifest's browsable scheme, so the browser returns to AfterhoursActivity. */
	private static final String TWITTER_CALLBACK = "afterhours://twitter";

	private static final String FACEBOOK_APP_ID = "APP_ID";
	private static final String FACEBOOK_APP_SECRET = "APP_SECRET";
	private static final String FACEBOOK_CALLBACK = "https://www.facebook.com/connect/login_success.html";

	private SharedPreferences settings;
	private Twitter twitter;
	/** The token of a Twitter sign-in under way in the browser. */
	private RequestToken requestToken;
	private Facebook facebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		Typeface regular = FontHelper.regularFont(this);
		((Button) findViewById(R.id.emailButton)).setTypeface(regular);
		((Button) findViewById(R.id.smsButton)).setTypeface(regular);

		// The same file SettingsActivity uses. The saved tokens here decide whether a share needs
		// a sign-in.
		settings = getSharedPreferences(Preferences.FILENAME, MODE_PRIVATE);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		String key = settings.getString(Preferences.TWITTER_OAUTH_KEY, null);
		// The secret is read only when a key was saved; twitterCallback always writes the two
		// together.
		if (key != null) {
			twitter.setOAuthAccessToken(new AccessToken(key,
					settings.getString(Preferences.TWITTER_OAUTH_SECRET, null)));
		}
		facebook = new FacebookFactory().getInstance();
		facebook.setOAuthAppId(FACEBOOK_APP_ID, FACEBOOK_APP_SECRET);
		facebook.setOAuthPermissions("publish_actions");
		String token = settings.getString(Preferences.FACEBOOK_ACCESS_TOKEN, null);
		if (token != null) {
			facebook.setOAuthAccessToken(new facebook4j.auth.AccessToken(token));
		}
	}

	public void shareByEmail(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body));
		startActivity(intent);
	}

	public void shareBySms(View view) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		// The smsto URI carries no number, so the recipient is chosen in the messaging app; the
		// text reuses the e-mail body.
		intent.putExtra("sms_body", getString(R.string.email_body));
		startActivity(intent);
	}

	/** Signs in through the browser the first time, then opens the tweet dialog. */
	public void shareOnTwitter(View view) {
		// Only twitterCallback saves this key, so its presence means a sign-in finished.
		if (settings.contains(Preferences.TWITTER_OAUTH_KEY)) {
			showTweetDialog();
			return;
		}
		new NetworkTask() {
			void run() throws Exception {
				requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK);
			}
			void done() {
				// Leaves the app for the browser. The sign-in goes on only when the browser
				// returns with the callback URI and twitterCallback is called.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
			}
		}.execute();
	}

	/** The browser's return from the sign-in page: trades the verifier for a token and keeps it. */
	public void twitterCallback(Uri uri) {
		final String verifier = uri.getQueryParameter("oauth_verifier");
		// requestToken is null unless shareOnTwitter ran in this activity instance, so a callback
		// that reaches a recreated activity is dropped.
		if (verifier == null || requestToken == null) {
			return; // declined, or not a sign-in of this activity
		}
		new NetworkTask() {
			void run() throws Exception {
				// The save happens only when the exchange returns without throwing, so a failure
				// leaves no half-saved key.
				AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
				settings.edit().putString(Preferences.TWITTER_OAUTH_KEY, token.getToken())
						.putString(Preferences.TWITTER_OAUTH_SECRET, token.getTokenSecret()).commit();
			}
			void done() {
				showTweetDialog();
			}
		}.execute();
	}

	private void showTweetDialog() {
		// The field starts with the hashtags text; whatever the user leaves in it is posted as the
		// status.
		final EditText text = new EditText(dialogContext());
		text.setText(R.string.twitter_hashtags);
		new AlertDialog.Builder(dialogContext()).setTitle(R.string.new_tweet).setView(text)
				.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Read on the main thread at the click, so the background run never
						// touches the view.
						final String status = text.getText().toString();
						new NetworkTask() {
							void run() throws Exception {
								twitter.updateStatus(status);
							}
							void done() {
								toast(R.string.twitter_success);
							}
						}.execute();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Signs in through a WebView dialog the first time, then posts the station's link. */
	public void shareOnFacebook(View view) {
		if (settings.contains(Preferences.FACEBOOK_ACCESS_TOKEN)) {
			// A null code tells postLink to skip the token exchange.
			postLink(null);
			return;
		}
		final Dialog dialog = new Dialog(dialogContext());
		WebView webView = new WebView(dialogContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages other than the callback load in the WebView as usual; only the redirect to
				// the callback ends the sign-in.
				if (!url.startsWith(FACEBOOK_CALLBACK)) {
					return false;
				}
				dialog.dismiss();
				String code = Uri.parse(url).getQueryParameter("code");
				// No code means the sign-in did not grant access; the dialog just closes and
				// nothing is posted.
				if (code != null) {
					postLink(code);
				}
				// Returning true keeps the WebView from loading the callback page itself.
				return true;
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(facebook.getOAuthAuthorizationURL(FACEBOOK_CALLBACK));
	}

	/** Posts the link; a sign-in's code is first traded for a token, which is kept. */
	private void postLink(final String code) {
		new NetworkTask() {
			void run() throws Exception {
				// The token is saved before the post, so a failed post still leaves the sign-in
				// done.
				if (code != null) {
					String token = facebook.getOAuthAccessToken(code, FACEBOOK_CALLBACK).getToken();
					settings.edit().putString(Preferences.FACEBOOK_ACCESS_TOKEN, token).commit();
				}
				facebook.postFeed(new PostUpdate(new URL(getString(R.string.facebook_link)))
						.name(getString(R.string.facebook_name)));
			}
			void done() {
				toast(R.string.facebook_success);
			}
		}.execute();
	}

	/** Dialogs need the tab host's window; an embedded activity has none of its own. */
	private Context dialogContext() {
		// getParent is the hosting activity when this one runs inside a tab, and null when it is
		// started on its own.
		return getParent() != null ? getParent() : this;
	}

	private void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	/** A network call off the main thread; done runs on it after success, else the offline toast. */
	private abstract class NetworkTask extends AsyncTask<Void, Void, Boolean> {
		abstract void run() throws Exception;

		abstract void done();

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception from run counts as a failure, not only network errors.
				run();
				return true;
			} catch (Exception e) {
				Log.e(TAG, "Network call failed", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// onPostExecute runs on the main thread, so done may show dialogs, start activities
			// and show toasts.
			if (success) {
				done();
			} else {
				toast(R.string.offline_message);
			}
		}
	}
}
