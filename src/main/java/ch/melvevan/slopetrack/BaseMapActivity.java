/*
 * Map-screen counterpart of BaseActivity: it reports a screen view on every resume with no switch
 * to turn it off, runs onVisibleAgain first, and requests portrait whenever the orientation
 * changes away from it.
 */
package ch.melvevan.slopetrack;

import android.content.res.Configuration;

import roboguice.activity.RoboMapActivity;

public class BaseMapActivity
    extends RoboMapActivity
    implements Tracking.Trackable
{
    
    protected String trackingId = "undefined";
    protected String trackingExtra = "";

    protected boolean isRouteDisplayed()
    {
        // Tells the map framework that no route is shown.
        return false;
    }
    
    public void onVisibleAgain()
    {
        
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The hook runs before tracking, so values it sets on trackingId or trackingExtra are the
        // ones reported.
        onVisibleAgain();
        Tracking.trackScreenView(this);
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
