/*
 * Activity group whose onCreate starts HelpActivity as its root hosted child, with no parent id.
 */
package ch.melvevan.slopetrack.activitygroup;

import android.content.Intent;
import android.os.Bundle;

import ch.melvevan.slopetrack.HelpActivity;

public class HelpActivityGroup extends BaseActivityGroup {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		startChildActivity(this, new Intent(this, HelpActivity.class));
	}
}
