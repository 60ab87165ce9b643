/*
 * Shows the terms layout, sets its tracking id and title, and applies StyleManager styling.
 */
package ch.melvevan.slopetrack;

import android.os.Bundle;

public class TermsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		trackingId = "agb";
		
		setContentView(R.layout.terms);
		
		StyleManager.customizeStyleForActivity(this, R.string.button_terms);    
	}
}
