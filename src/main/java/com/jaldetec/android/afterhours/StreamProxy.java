/*
 * Runs a small HTTP/1.0 server on a loopback port that the system picks. init must run before
 * getPort and start. stop closes the server socket and every open client, then waits for the
 * accept thread. Each accepted connection gets its own relay thread, which takes the stream URL
 * from the request path, fetches it and copies audio block by block, parsing the metadata that
 * follows each block. Failures reach the service's onError through the handler only while the
 * proxy is running.
 */
package com.jaldetec.android.afterhours;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local HTTP proxy between the player and the station. The player asks for
 * http://localhost:port/<stream URL>; the proxy opens that URL asking for ICY metadata, relays the
 * audio with the metadata blocks taken out and hands each new stream title to the service.
 */
public class StreamProxy implements Runnable {

	private static final String TAG = StreamProxy.class.getSimpleName();

	/** Reason given to onError when the stream could not be opened or ended. */
	public static final int ERROR_STREAM = -1;

	public interface ErrorCallback {
		void onError(int reason);
	}

	private final PlaybackService service;
	// Created on the thread that creates the proxy, the service's main thread, where onError and
	// setStreamTitle run.
	private final Handler handler = new Handler();
	/**
	 * Copy-on-write, so relay threads can add and remove sockets while stop iterates without a
	 * ConcurrentModificationException.
	 */
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private ServerSocket socket;
	private Thread thread;
	private volatile boolean running;

	public StreamProxy(PlaybackService service) {
		this.service = service;
	}

	public void init() {
		try {
			// Port 0 lets the system choose a free port, which getPort reads back; backlog 0 takes
			// the default.
			socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			Log.e(TAG, "Unable to open the proxy port", e);
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		running = true;
		thread = new Thread(this, TAG);
		thread.start();
	}

	public void stop() {
		running = false;
		try {
			// Closing the server socket makes the blocked accept throw, which run does not log
			// once running is false. Closing the clients breaks the relays out of their reads and
			// writes.
			socket.close();
			for (Socket client : clients)
				client.close();
			// Waits only for the accept thread; relay threads end on their own once their sockets
			// close.
			thread.join();
		} catch (Exception e) {
			Log.w(TAG, "Unable to stop the proxy", e);
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				final Socket client = socket.accept();
				clients.add(client);
				new Thread(new Runnable() {
					public void run() {
						relay(client);
					}
				}, TAG + " relay").start();
			} catch (IOException e) {
				if (running)
					Log.w(TAG, "Accept failed", e);
			}
		}
	}

	private void relay(Socket client) {
		HttpURLConnection connection = null;
		try {
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
			String line = request.readLine();
			// "GET /http://host/stream HTTP/1.1": the stream URL is the path less its slash.
			String url = line.split(" ")[1].substring(1);
			while ((line = request.readLine()) != null && line.length() > 0) {
				// the player's headers are not passed on
			}
			OutputStream out = client.getOutputStream();
			DataInputStream in;
			int metaint;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestProperty("Icy-MetaData", "1");
				in = new DataInputStream(connection.getInputStream());
				// This is 0 when the station sends no icy-metaint header, and the relay then
				// copies plain audio in 8192-byte blocks.
				metaint = connection.getHeaderFieldInt("icy-metaint", 0);
			} catch (IOException e) {
				Log.e(TAG, "Unable to open " + url, e);
				reportError();
				return;
			}
			String contentType = connection.getContentType();
			// A bare HTTP/1.0 header with no length, so the player reads until the connection
			// closes.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: "
					+ (contentType != null ? contentType : "audio/mpeg") + "\r\n\r\n").getBytes("US-ASCII"));
			// With metadata, the buffer is exactly one audio block. The stream is metaint bytes of
			// audio, then one length byte, then 16 times that many bytes of metadata.
			byte[] buffer = new byte[metaint > 0 ? metaint : 8192];
			String title = null;
			while (running) {
				try {
					in.readFully(buffer);
				} catch (IOException e) {
					Log.e(TAG, "Stream broken: " + url, e);
					reportError();
					return;
				}
				out.write(buffer);
				if (metaint > 0) {
					// For example, a length byte of 2 means 32 bytes of metadata, padded with zero
					// bytes. A length byte of 0 reads nothing, gives an empty string and so no
					// title.
					byte[] meta = new byte[in.readUnsignedByte() * 16];
					in.readFully(meta);
					String newTitle = streamTitle(new String(meta, "UTF-8"));
					// Only a changed title is posted, so the service hears each title once even
					// when the same one arrives again.
					if (newTitle != null && !newTitle.equals(title)) {
						title = newTitle;
						final String streamTitle = title;
						// on the service's main thread, which also builds its notification
						handler.post(new Runnable() {
							public void run() {
								service.setStreamTitle(streamTitle);
							}
						});
					}
				}
			}
		} catch (IOException e) {
			// the player has gone
			Log.d(TAG, "Player disconnected", e);
		} finally {
			if (null != connection)
				connection.disconnect();
			clients.remove(client);
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * Takes the title out of a metadata block such as "StreamTitle='Artist - Song';StreamUrl='';".
	 * Returns null when the block has no complete title.
	 */
	static String streamTitle(String metadata) {
		int start = metadata.indexOf("StreamTitle='");
		if (start < 0)
			return null;
		start += "StreamTitle='".length();
		// Searches for a quote followed by a semicolon after the opening quote, so a title holding
		// a lone apostrophe, such as It's, stays whole.
		int end = metadata.indexOf("';", start);
		return end < 0 ? null : metadata.substring(start, end);
	}

	private void reportError() {
		// Errors after stop are dropped, because closing the sockets there makes the relays fail
		// on purpose.
		if (running) {
			handler.post(new Runnable() {
				public void run() {
					service.onError(ERROR_STREAM);
				}
			});
		}
	}
}
