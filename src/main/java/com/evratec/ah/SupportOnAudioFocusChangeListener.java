package com.evratec.ah;

/**
 * Callback class to use with AudioFocusHelper objects.
 * 
 */
public interface SupportOnAudioFocusChangeListener {
    /** Signals the loss of audio focus. */
    public void onFocusLost();
    /** Signals that the audio focus was gained. */
    public void onFocusGained();
    /** Signals that the audio focus was temporarily lost; canDuck tells whether playback may go on at a lower volume. */
    public void onFocusLostTransient(boolean canDuck);
}
