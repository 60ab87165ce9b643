/*
 * Holds the app's map-receive permission name as a constant.
 */
package ch.melvevan.slopetrack;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE = "ch.melvevan.slopetrack.permission.MAPS_RECEIVE";
  }
}
