/*
 * Robolectric tests that open the share tab and press its buttons. E-mail and SMS are checked
 * through the activity starts that the shadow application records. For Twitter and Facebook,
 * signIn does the browser's part by reading the 302 Location from the sign-in server, and that
 * callback is handed back to the app. The test then waits for a toast and for the server's post
 * list to grow.
 */
package com.jaldetec.android.afterhours;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @After
    public void end() throws Exception {
        Host.end();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same file the app uses, so the tests can see the OAuth key, secret and token it
     * stores after sign-in.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(Preferences.FILENAME, Context.MODE_PRIVATE);
    private ShareActivity share;

    @Before
    public void showShareTab() throws Exception {
        ((ViewGroup) Host.launch().findViewById(R.id.tabs)).getChildAt(4).performClick();
        share = Host.current();
    }

    @Test
    public void emailAndSmsCarryTheShareText() {
        String text = share.getString(R.string.email_body);
        tap(0);
        // getNextStartedActivity removes the start it returns, so the next call gets the SMS
        // intent.
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(text, email.getStringExtra(Intent.EXTRA_TEXT));
        tap(1);
        // The SMS intent carries the text in sms_body, not in EXTRA_TEXT.
        assertEquals(text, shadowOf(app).getNextStartedActivity().getStringExtra("sms_body"));
    }

    @Test
    public void twitterSignsInOnceThenTweets() throws Exception {
        // Expected counts are relative to this one, so posts already recorded don't matter.
        int posts = Host.twitter.posts.size();
        // This is a one-element array so that the lambda, which can only capture effectively final
        // locals, can store the intent it finds.
        Intent[] browser = new Intent[1];
        tap(2);
        // The browser intent isn't there at once after the tap, so the test polls for it.
        Host.await(() -> (browser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        Uri back = Uri.parse(signIn(browser[0].getDataString()));
        // The callback is delivered to the main activity as a browsable intent, as a browser
        // would; the app then shows the tweet dialog.
        Host.main.newIntent(new Intent(Intent.ACTION_VIEW, back).addCategory(Intent.CATEGORY_BROWSABLE));
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        tweet(posts + 1);
        assertTrue(prefs.contains(Preferences.TWITTER_OAUTH_KEY) && prefs.contains(Preferences.TWITTER_OAUTH_SECRET));

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // A second tap reuses the stored key and secret. A new dialog appears, and no browser
        // intent is started.
        tap(2);
        Host.idle();
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        tweet(posts + 2);
    }

    /** Posts the latest tweet dialog's text and waits for the stand-in and the toast. */
    private void tweet(int posts) throws Exception {
        // The count is taken before clicking, so the wait ends only on this post's toast.
        int toasts = ShadowToast.shownToastCount();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals(share.getString(R.string.twitter_success), ShadowToast.getTextOfLatestToast());
        // posts is the expected total. The newest entry must equal the hashtag text, because the
        // dialog is posted unedited.
        assertEquals(posts, Host.twitter.posts.size());
        assertEquals(share.getString(R.string.twitter_hashtags), Host.twitter.posts.get(posts - 1));
    }

    @Test
    public void facebookSignsInInAWebViewThenPosts() throws Exception {
        int posts = Host.facebook.posts.size();
        tap(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sign-in WebView is the first child of the dialog's content view.
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        String back = signIn(shadowOf(webView).getLastLoadedUrl());
        // Calling the client directly does what the WebView would do on the redirect. true means
        // the app took the URL itself, and it closes the dialog.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, back));
        assertFalse(dialog.isShowing());
        // Comparing with zero relies on Robolectric clearing shown toasts between tests.
        Host.await(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(share.getString(R.string.facebook_success), ShadowToast.getTextOfLatestToast());
        assertEquals(posts + 1, Host.facebook.posts.size());
        assertTrue(prefs.contains(Preferences.FACEBOOK_ACCESS_TOKEN));
    }

    /** Taps the share button at the index: e-mail, SMS, Twitter, Facebook. */
    private void tap(int index) {
        ((ViewGroup) share.findViewById(R.id.emailButton).getParent()).getChildAt(index).performClick();
    }

    /** The browser's part: opens the sign-in page and returns where it redirects. */
    private static String signIn(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects aren't followed, so the Location header stays readable.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }
}
