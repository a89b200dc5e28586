/*
 * Reads the whole body at the first URL given to execute on a background thread and decodes it as
 * UTF-8. onPostExecute then passes the text to the handler, or null after any IOException. Set the
 * handler and tag before execute; with no handler the result is dropped.
 */
package com.jaldetec.android.afterhours;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the text document at a URL and hands it to its DownloadHandler on the UI thread. A
 * failed download hands on null. The tag tells the handler which download finished.
 */
public class DownloadTask extends AsyncTask<URL, Void, String> {

	private static final String TAG = DownloadTask.class.getSimpleName();

	public interface DownloadHandler {
		void handleDownload(DownloadTask task, String result);
	}

	private Object tag;
	private DownloadHandler handler;

	@Override
	protected String doInBackground(URL... urls) {
		try {
			InputStream in = urls[0].openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read gives -1 only at end of stream, and each chunk of up to 4096 bytes is
				// appended in order, so a long body is still read whole.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Unable to download " + urls[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (null != handler)
			handler.handleDownload(this, result);
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setHandler(DownloadHandler handler) {
		this.handler = handler;
	}
}
