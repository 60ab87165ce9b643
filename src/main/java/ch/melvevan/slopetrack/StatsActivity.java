/*
 * Lets the user view and edit the profile values held by preferencesManager: birth year, gender
 * and sport, plus whether sending is allowed. initializeStatsActivity builds the gender and sports
 * label arrays and wires each button to open ChooseFromListActivity at the currently stored index.
 * When a result comes back, the handler stores the new value and calls updateStats to refresh the
 * value labels. Gender and sports are stored as list indices and clamped by fixOutOfRangeValue
 * before use. Birth year is stored as a year, with 0 for not specified, and the birth button
 * handler converts it to and from a list index.
 */
package ch.melvevan.slopetrack;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class StatsActivity extends BaseActivity {
	@InjectView(R.id.checkbox_send_stats)	ToggleButton allowSendingCheckBox;
	
	@InjectView(R.id.button_birth_year)		Button birthButton;
	@InjectView(R.id.button_birth_year_value)	TextView birthValue;
	@InjectView(R.id.button_gender)			Button genderButton;
	@InjectView(R.id.button_gender_value)	TextView genderValue;
	@InjectView(R.id.button_sports)			Button sportsButton;
	@InjectView(R.id.button_sports_value)	TextView sportsValue;
	
	@Inject IPreferencesManager preferencesManager;

	/**
	 * Birth years offered run from 1910 to 2011 (1960 + 51), both inclusive.
	 */
	static final int FIRST_BIRTH_YEAR   = 1910;
	static final int BIRTH_YEAR_IN_CENTER = 1960;
	static final int LAST_BIRTH_YEAR    = BIRTH_YEAR_IN_CENTER + 51;
	
	/**
	 * Labels for the stored gender and sports values, where the stored int is the index and index
	 * 0 is "not specified"; they stay null until initializeStatsActivity fills them.
	 */
	String[] valuesGender;
	String[] valuesSports;
	
	static final int ACTIVITY_REQUEST_BIRTH  = 807;  
	static final int ACTIVITY_REQUEST_GENDER = 808;  
	static final int ACTIVITY_REQUEST_SPORTS = 809;  
	/**
	 * Must run once the injected views and preferencesManager are set, since it dereferences them
	 * and fills the label arrays that updateStats and the click handlers index into.
	 */
	protected void initializeStatsActivity() {

		valuesGender  = new String[] { getString(R.string.value_not_specified),
				getString(R.string.value_woman), getString(R.string.value_man) };
		valuesSports  = new String[] { getString(R.string.value_not_specified),
				getString(R.string.value_ski), getString(R.string.value_snowboard),
				getString(R.string.value_ski_and_snowboard) };
		
		genderButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					// The stored value is clamped before it is passed as the preselected index, so
					// an out-of-range preference still opens the list on a valid entry.
					ChooseFromListActivity.show(
							StatsActivity.this, 
							valuesGender, 
							fixOutOfRangeValue(preferencesManager.getGender(), valuesGender), 
							R.string.button_gender, 0, new ChooseFromListActivity.OnResultListener() {
						
						public void onResult(int result) {
							preferencesManager.setGender(result);
							updateStats();
						}
					}, "wahl-geschlecht");
			}
		});
		sportsButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
					ChooseFromListActivity.show(
							StatsActivity.this, 
							valuesSports, 
							fixOutOfRangeValue(preferencesManager.getSports(), valuesSports), 
							R.string.button_sports, 0, new ChooseFromListActivity.OnResultListener() {
						
						public void onResult(int result) {
							preferencesManager.setSports(result);
							updateStats();
						}
					}, "wahl-sportart");
			}
		});
		birthButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// entry 0 is "not specified", entry i is year FIRST_BIRTH_YEAR + i - 1
				String[] data = new String[(LAST_BIRTH_YEAR - FIRST_BIRTH_YEAR) + 2];
				data[0] = getString(R.string.value_not_specified);
				// For 1910 to 2011 the array has 103 entries: data[1] is "1910" and data[102] is
				// "2011".
				for (int i = 1; i < data.length; ++i) {
					data[i] = Integer.toString(i + FIRST_BIRTH_YEAR - 1);
				}
				
				int birthYear = preferencesManager.getBirthYear();
				// A stored 1985 preselects index 1985 - 1910 + 1 = 76, and 0 preselects "not
				// specified"; the fifth argument is the index of 1960, which is 51.
				ChooseFromListActivity.show(
						StatsActivity.this, 
						data, 
						(birthYear != 0) ? birthYear - FIRST_BIRTH_YEAR + 1
								         : 0, 
						R.string.button_birth_year, BIRTH_YEAR_IN_CENTER - FIRST_BIRTH_YEAR + 1,
						new ChooseFromListActivity.OnResultListener() {
					
					public void onResult(int result) {
						// This reverses the preselect mapping: index 76 stores 1985 and index 0
						// stores 0.
						preferencesManager.setBirthYear((result == 0) ? 0 : result + FIRST_BIRTH_YEAR -1);
						updateStats();
					}
				}, "wahl-jahrgang");
			}
		});
		
		allowSendingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, 
										 boolean isChecked) {
				preferencesManager.setSendingAllowed(isChecked);
			}
		});
		
		// The listener is already attached, so if the stored value differs from the toggle's
		// current state, this call also fires setSendingAllowed and writes the same value back.
		allowSendingCheckBox.setChecked(preferencesManager.isSendingAllowed());
		
		updateStats();
	}
	
	/**
	 * Rereads every stored value and shows it; a birth year of 0 or below shows "not specified",
	 * and gender and sports are clamped into their arrays first.
	 */
	protected void updateStats() {
		
		int birthYear = preferencesManager.getBirthYear();
		birthValue.setText((birthYear <= 0) ? getString(R.string.value_not_specified) 
							                : Integer.toString(birthYear));
		
		genderValue.setText(valuesGender[fixOutOfRangeValue(
				preferencesManager.getGender(), valuesGender)]);
		sportsValue.setText(valuesSports[fixOutOfRangeValue(
				preferencesManager.getSports(), valuesSports)]);
	}
	
	/**
	 * Clamps val into 0..array.length - 1; with three gender labels, 5 becomes 2 and -1 becomes 0.
	 */
	private int fixOutOfRangeValue(int val, String[] array) {
		
		if (val >= array.length) {
			val = array.length - 1;
		}
		return (val >= 0) ? val : 0; 
	}
	
}
