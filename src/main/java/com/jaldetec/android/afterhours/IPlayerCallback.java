/*
 * Receives a player's state changes, as IPlayer STATE values, and its title changes.
 */
package com.jaldetec.android.afterhours;

public interface IPlayerCallback {
	
	void stateChanged(int newState);
	void titleChanged(String title);
}
