/*
 * Fetches an XML document from a fixed URL and keeps the text of three child elements of its root:
 * a title, a listener count and a link. The constructor sets SAX end-text listeners that write
 * into the fields, then downloads and parses on the calling thread. Any failure is logged and
 * leaves the fields not yet parsed null. currentBanner builds the URL and returns a new instance.
 */
package com.jaldetec.android.afterhours;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Banner {
	
	private static final String TAG = Banner.class.getSimpleName();
	
	private static final String BANNER_URL = "http://www.radio-station.example/stats/bannercurrent.xml";
	
	public static final String ROOT_ELEMENT = "content";
	public static final String TITLE_ELEMENT = "now_playing";
	public static final String LISTENERS_ELEMENT = "listeners";
	public static final String URL_ELEMENT = "url_link";
	
	private String title;
	private String listeners;
	private String url;
	
	public Banner(URL url) {
		RootElement root = new RootElement(ROOT_ELEMENT);
		
		root.getChild(TITLE_ELEMENT)
			.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					Banner.this.title = body;
				}
			});
		
		root.getChild(LISTENERS_ELEMENT)
			.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						Banner.this.listeners = body;
					}
			});
		
		root.getChild(URL_ELEMENT)
			.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					Banner.this.url = body;
				}
			});
		
		try {
			URLConnection cnxn = url.openConnection();
			cnxn.connect();
			InputStream in = cnxn.getInputStream();
			try {
				// Listeners fire as each element closes, so a document that fails partway still
				// fills the fields parsed before the error.
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Parse error", e);
		}
    }
	
	static Banner currentBanner() {
		URL url = null;
		try {
			url = new URL(BANNER_URL);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid banner URL", e);
		}
		// A malformed URL leaves url null; the constructor then fails inside its try and returns a
		// Banner with all fields null.
		return new Banner(url);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getListeners() {
		return listeners;
	}

	public void setListeners(String listeners) {
		this.listeners = listeners;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
