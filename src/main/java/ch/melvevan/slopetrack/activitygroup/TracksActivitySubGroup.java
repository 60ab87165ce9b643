package ch.melvevan.slopetrack.activitygroup;

import android.content.Intent;
import android.os.Bundle;

import ch.melvevan.slopetrack.TracksActivity;
import ch.melvevan.slopetrack.TracksMapActivity;

/**
 * Base class for activities showing a list (one resort, or all tracks on day) or
 * map view of tracks.
 * <p>
 * Implemented as ActivityGroup which supports the back key.
 */
public class TracksActivitySubGroup extends BaseActivityGroup  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// TracksMap takes precedence. When it is set, ShowEndTrackActivity and ByResort are not
		// forwarded.
		if (getIntent().getBooleanExtra("TracksMap", false)) {
			Intent childIntent = new Intent(this, TracksMapActivity.class);
			startChildActivity(this, childIntent);
		} else {
			Intent newIntent = new Intent(this, TracksActivity.class);
			// Transfer extras
			if (getIntent().getBooleanExtra("ShowEndTrackActivity", false)) {
				newIntent.putExtra("ShowEndTrackActivity", true);
			}
			if (getIntent().getBooleanExtra("ByResort", false)) {
				newIntent.putExtra("ByResort", true);
			}
			startChildActivity(this, newIntent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this sub group as the receiver of back presses from TracksActivityGroup.
		TracksActivityGroup.activeSubGroup = this;
	}
	
	@Override
	protected void onPause() {
		// Clears the reference only if it still points here, so a reference set by another sub
		// group stays in place.
		if (TracksActivityGroup.activeSubGroup == this) {
			TracksActivityGroup.activeSubGroup = null;
		}
		super.onPause();
	}
}
