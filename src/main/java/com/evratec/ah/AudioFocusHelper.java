package com.evratec.ah;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * The audio focus helper to help us control audio focus.
 *
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager mAudioManager;
    SupportOnAudioFocusChangeListener mCallback;
    Context mContext;

    public AudioFocusHelper(Context ctx, SupportOnAudioFocusChangeListener callback) {
        mAudioManager = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
        mContext = ctx;
        mCallback = callback;
    }

    /** Requests audio focus. Returns whether request was successful or not. */
    public boolean requestFocus() {
        // Any result other than granted, including a delayed or failed request, returns false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Abandons audio focus. Returns whether request was successful or not. */
    public boolean abandonFocus() {
        // Passes the same listener instance given to requestFocus, which is how the AudioManager
        // identifies the request to drop.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /** Called on audio focus change. Implements AudioManager.OnAudioFocusChangeListener interface. */
    public void onAudioFocusChange(int focusChange) {
        // Focus values other than the four handled here reach no callback.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i("focus","gained");
                mCallback.onFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i("focus", "lost");
                mCallback.onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i("focus", "lost_transient");
                mCallback.onFocusLostTransient(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.i("focus", "lost_transient_can_duck");
                // Only this case passes true, so the callback may keep playing at a lower volume
                // instead of pausing.
                mCallback.onFocusLostTransient(true);
                break;
        }
    }
}
