/*
 * Sends the hardware back key to onBackPressed, which subclasses must implement. The key-down
 * starts it and the key-up is consumed. Other keys go to the superclass.
 */
package ch.melvevan.slopetrack.activitygroup;

import android.view.KeyEvent;

import roboguice.activity.RoboActivityGroup;

/**
 * Wrapper, damit bei der Zurück-Taste die onBackPressed Methode aufgerufen wird.
 * 
 */
public abstract class ActivityGroupOnBackWrapper extends RoboActivityGroup {
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consuming the release as well keeps the default handling from acting on back.
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	@Override
	public abstract void onBackPressed();
}
