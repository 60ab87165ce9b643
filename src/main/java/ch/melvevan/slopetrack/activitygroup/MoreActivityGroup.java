/*
 * Opens MoreActivity as the root child, then stores the group statically. getInstance returns the
 * last created group, null before any.
 */
package ch.melvevan.slopetrack.activitygroup;

import android.content.Intent;
import android.os.Bundle;

import ch.melvevan.slopetrack.MoreActivity;

public class MoreActivityGroup extends BaseActivityGroup {
	
    static MoreActivityGroup instance;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		startChildActivity(this, new Intent(this, MoreActivity.class));

		instance = this;
	}

    public static MoreActivityGroup getInstance() {
        return instance;
    }
}
