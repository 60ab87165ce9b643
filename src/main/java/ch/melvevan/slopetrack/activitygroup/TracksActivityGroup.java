package ch.melvevan.slopetrack.activitygroup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Entry point and base class for activities showing a list (one resort, or all tracks on day) or
 * map view of tracks.
 * <p>
 * Implemented as ActivityGroup which supports the back key.
 * The view of the started activity replaces the content view of this group.
 */
public class TracksActivityGroup extends ActivityGroupOnBackWrapper  {

	// Static reference to instance for use by child activities.
	private static TracksActivityGroup instance = null;
	
	/**
	 * Set by a TracksActivitySubGroup while it is resumed and cleared when it pauses. Back presses
	 * are routed to it.
	 */
	static TracksActivitySubGroup activeSubGroup = null;
	
	public static TracksActivityGroup getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		// The group always opens on the tracks map.
		startTracksMapActivity();
	}
	
	public void startTracksByDateActivity() {
		Intent newIntent = new Intent(this, TracksActivitySubGroup.class);
		// Transfer extras
		if (getIntent().getBooleanExtra("ShowEndTrackActivity", false)) {
			// The flag is forwarded only when it is true, so a missing extra stays missing for the
			// child.
			newIntent.putExtra("ShowEndTrackActivity", true);
		}
       	startActivityImpl("TracksByDate", newIntent);
	}
	
	public void startTracksByResortActivity() {
		Intent newIntent = new Intent(this, TracksActivitySubGroup.class);
		newIntent.putExtra("ByResort", true);
       	startActivityImpl("TracksByResort", newIntent);
	}
	
	public void startTracksMapActivity() {
		Intent newIntent = new Intent(this, TracksActivitySubGroup.class);
		newIntent.putExtra("TracksMap", true);
       	startActivityImpl("TracksMap", newIntent);
	}
	
	private void startActivityImpl(String id, Intent intent) {
		Window wHandle = getLocalActivityManager().startActivity(id, intent);
     		
        if (wHandle != null) {
	        View view = wHandle.getDecorView();
	        // The child's decor view replaces the whole content view, so only one child is visible
	        // at a time.
	        setContentView(view);
        }
	}
    

    @Override
    public void onBackPressed() {
   		// Without a resumed sub group, back closes the whole group.
   		if (activeSubGroup != null) {
   			activeSubGroup.onBackPressed();
   		} else {
   			finish();
   		}
    }
}
