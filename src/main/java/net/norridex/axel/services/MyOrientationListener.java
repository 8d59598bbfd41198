/*
 * Callback that is signalled after each sensor event while listening is on.
 */
package net.norridex.axel.services;

public interface MyOrientationListener {
	
	void onOrientationChanged();

}
