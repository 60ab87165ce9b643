/*
 * Location queries and the GPS prompt offered to the rest of the app.
 */
package ch.melvevan.slopetrack.location;

import android.location.Location;

public interface ILocationUtils {

	public Location getLastKnownLocation();
	public boolean isInSwitzerland();
	public boolean isGpsEnabled();
	public void askToSwitchGpsOn();

}
