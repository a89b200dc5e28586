/*
 * Stand-in for the AAC decoder library's player. Decoding and sounding audio are a device's part:
 * this player only reads the stream from its URL on its own thread, reports playerStarted once data
 * arrives, playerStopped when stopped and playerException on a failure.
 */
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;

public class AACPlayer {

    private final PlayerCallback callback;
    private volatile Thread reader;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setMetadataEnabled(boolean enabled) {
        // this stand-in reads no metadata
    }

    public void playAsync(final String url) {
        reader = new Thread("AACPlayer") {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        byte[] buffer = new byte[4096];
                        boolean started = false;
                        while (reader == this && in.read(buffer) != -1) {
                            if (!started) {
                                started = true;
                                callback.playerStarted();
                            }
                        }
                    } finally {
                        in.close();
                    }
                    // This always reports a fixed perf of 100 and never calls playerPCMFeedBuffer,
                    // whereas the library's player reports measured decoding performance and feeds
                    // buffer state while decoding.
                    callback.playerStopped(100);
                } catch (Exception e) {
                    if (reader == this)
                        callback.playerException(e);
                }
            }
        };
        reader.start();
    }

    public void stop() {
        reader = null;
    }
}
