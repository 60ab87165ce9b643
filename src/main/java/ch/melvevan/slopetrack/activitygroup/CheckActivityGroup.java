/*
 * Opens CheckActivity as the root child and stores the group in a static field. getInstance
 * returns the last created group, or null before any.
 */
package ch.melvevan.slopetrack.activitygroup;

import android.content.Intent;
import android.os.Bundle;

import ch.melvevan.slopetrack.CheckActivity;

public class CheckActivityGroup extends BaseActivityGroup {

    static CheckActivityGroup instance;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		startChildActivity(this, new Intent(this, CheckActivity.class));

		instance = this;
	}

    public static CheckActivityGroup getInstance() {
        return instance;
    }
}
