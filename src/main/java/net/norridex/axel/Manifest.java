/*
 * Exposes the app's custom maps-receive permission name as a string constant.
 */
package net.norridex.axel;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "net.norridex.axel.permission.MAPS_RECEIVE";
	}
}
