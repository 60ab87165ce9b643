/*
 * Base for app screens: it reports a screen view on every resume unless trackingEnabled is false,
 * offers onVisibleAgain as a resume hook for subclasses, and requests portrait whenever the
 * configuration changes to another orientation.
 */
package ch.melvevan.slopetrack;

import android.content.res.Configuration;

import roboguice.activity.RoboActivity;

public class BaseActivity extends RoboActivity implements Tracking.Trackable {

	/**
	 * These values are reported through Trackable until a subclass assigns its own.
	 */
	protected String trackingId = "undefined";
	protected String trackingExtra = "";
	protected Boolean trackingEnabled = true;
	
	public void onVisibleAgain()
    {
        
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs before tracking, so a subclass can set trackingId or trackingExtra here and have
        // them reported for this resume.
        onVisibleAgain();
        if ( trackingEnabled ) Tracking.trackScreenView(this);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	
    	//simple solution: force portrait always
    	if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
    }
    
    //calls the inherited handler directly, without the portrait lock above
    protected void callSuperOnConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
	public String getTrackingId() {
		return trackingId;
	}
	public String getTrackingExtra() {
		return trackingExtra;
	}
}
