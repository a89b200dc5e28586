/*
 * Controls a player: play, stop, query state, start time and title, and register a callback for
 * changes.
 */
package com.jaldetec.android.afterhours;

public interface IPlayer {

    static final int STATE_STOPPED = 0;
    static final int STATE_CONNECTING = 1;
    static final int STATE_PLAYING = 2;

    void play();
    void stop();
    int state();
    long getPlayStartTime();
    String getStreamTitle();
    void setCallback(IPlayerCallback cb);
}
