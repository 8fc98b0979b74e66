package com.quarirex.sunsilkdiary.callback;

/**
 * Implementers get doBackPressed when back is pressed; the interface itself adds no handling.
 */
public interface OnBackPressed {
	/**
	 * A callback method that activities (or any class) implement in order to be
	 * notified when the back button is pressed
	 */
	public void doBackPressed();

}
