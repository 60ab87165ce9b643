package ch.melvevan.slopetrack.activitygroup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import ch.melvevan.slopetrack.DateRangeSlider;
import ch.melvevan.slopetrack.R;
import ch.melvevan.slopetrack.StyleManager;
import ch.melvevan.slopetrack.TrackBaseActivity;
import ch.melvevan.slopetrack.TrackGraphActivity;
import ch.melvevan.slopetrack.TrackMapActivity;
import ch.melvevan.slopetrack.Tracking;
import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.util.Formatting;
import ch.melvevan.slopetrack.util.SuvaDateUtils;

import com.google.inject.Inject;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import roboguice.activity.RoboActivityGroup;
import roboguice.inject.InjectView;

/**
 * This activity group shows the details of a track / ski run. Within the group either a map
 * or the speed diagram is shown.
 * Unlike the behavior of a standard {@link android.app.ActivityGroup} the inner activities
 * are not simply started, but replace the already visible view using a view animator object.
 */
public class TrackActivityGroup extends RoboActivityGroup implements Tracking.Trackable {

	// keep a static reference to the current instance of this group, to be used by child activities
	private static TrackActivityGroup instance = null;
	
	// the TrackBaseActivity interface of the current activity
	public TrackBaseActivity currentActivity = null;
	
	// Flag which slot is shown (map or speed diagram)
	private boolean isShowingMaps;
	// start times of tracks (either all tracks on one day, or all tracks on one resort)
	private long[] trackStartTimes;
	// index of current track
	private int currentTrack;
	
	// UI elements
	@InjectView(R.id.track_show_date_range_button)
	Button buttonDateRange;
	@InjectView (R.id.track_title_run_number) TextView titleRunNumber;
	@InjectView (R.id.track_title_run_date) TextView titleRunDate;
    @InjectView (R.id.track_button_next) Button trackNext;
    @InjectView (R.id.track_button_prev) Button trackPrev;
	@InjectView (R.id.tracks_jump_data) ToggleButton jumpBtnData;
	@InjectView (R.id.tracks_jump_map) ToggleButton jumpBtnMap;
	@InjectView (R.id.tracks_map_show_list) Button showListButton;
	
	@InjectView(R.id.date_range)
	DateRangeSlider dateRangeSlider;

	@InjectView(R.id.track_show_date_range_layout)
	View layoutDateRange;
	
	@InjectView(R.id.track_subactivity_view)
	ViewAnimator viewAnimator;
	
	// Abstraction layer for data, provided by Guice
	@Inject
	ISlopeTrackData data;
	
	protected String trackingId = "undefined";
	protected String trackingExtra = "";

	/**
	 * Null before the first onCreate and again after onDestroy, so child activities must not keep
	 * the result.
	 */
	public static TrackActivityGroup getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackingId = "tracks-details-abfahrt";
		// Set before any child is started, so children can reach the group through getInstance()
		// during their own creation.
		instance = this;
		setContentView(R.layout.track);
		StyleManager.customizeStyle(this);
		
		// The first child view appears without an animation. Only later swaps between map and
		// diagram are animated.
		viewAnimator.setAnimateFirstView(false);
		

		jumpBtnMap.setChecked(true);
		jumpBtnData.setChecked(false);
		jumpBtnMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The isShowingMaps check keeps an already visible child from being restarted.
				// Unchecking the other toggle calls its listener with isChecked false, which does
				// nothing, so the two listeners cannot loop.
				if (isChecked && !isShowingMaps) {
					Tracking.trackButtonTap(TrackActivityGroup.this, "Karte");
	                getInstance().startTrackMapActivity();
	                isShowingMaps = true;
	                jumpBtnData.setChecked(false);
				}
			}
		});
		jumpBtnData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && isShowingMaps) {
					Tracking.trackButtonTap(TrackActivityGroup.this, "Daten");
	        		getInstance().startTrackGraphActivity();
	        		isShowingMaps = false;
	        		jumpBtnMap.setChecked(false);
				}
			}
		});
		trackNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNextTrack();
			}
		});
		trackPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPrevTrack();
			}
		});
		showListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TracksActivityGroup.getInstance().startTracksByDateActivity();
			}
		});
		// Initialize data to be shown, either all tracks of one resort, or all tracks on one day
		Bundle extras = getIntent().getExtras();
    	
    	// With no extras, the range defaults to 0 through Long.MAX_VALUE - 1, which covers every
    	// stored time.
    	long startDate = extras.getLong("startDate", 0);
    	long endDate = extras.getLong("endDate", Long.MAX_VALUE - 1);
    	dateRangeSlider.setDateRange(startDate, endDate, startDate, endDate);

    	// A resortId of -1 selects day mode. Either branch must fill trackStartTimes before a
    	// child is started, because startActivityImpl calls showTrack.
    	final int resortId = getIntent().getIntExtra("resortId", -1);
    	if (resortId != -1) {
    		initializeForOneResort(resortId);
    	} else {
    		long startTime = getIntent().getLongExtra("startTime", 0);
    		initializeForOneDay(startTime);
    	}
		buttonDateRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dateRangeSlider.getVisibility() == View.GONE) {
					dateRangeSlider.setVisibility(View.VISIBLE);
					buttonDateRange.setText(R.string.tracks_map_filter_button);
				} else {
					dateRangeSlider.setVisibility(View.GONE);
					// Custom date range has been chosen, update date range, tracks per date and the current view
			    	setDateFilterButtonText();
					// Uses the resortId captured at creation, which is -1 in day mode. The list is
					// rebuilt and the view goes back to the first track.
					initializeForOneResort(resortId);
					showTrack(0);
				}

			}
		});

		// start either the speed curve or map activity, depending on parameters
    	if (getIntent().getBooleanExtra("showMap", false)) {
            startTrackMapActivity();
            isShowingMaps = true;
    	} else {
    		startTrackGraphActivity();
    		isShowingMaps = false;
    	}
	}
	
    public void showNextTrack() {
		Tracking.trackButtonTap(this, "Nächste Abfahrt");
        // Taps past either end of the list are ignored, so currentTrack stays within 0 and
        // trackStartTimes.length - 1.
        if(currentTrack < trackStartTimes.length - 1)
        {        
        	showTrack(currentTrack + 1);
        }
    }
    
    public void showPrevTrack() {
		Tracking.trackButtonTap(this, "Vorhergehende Abfahrt");
        if(currentTrack > 0)
        {
        	showTrack(currentTrack - 1);
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	currentActivity = null;
    	instance = null;
    }

	/**
     * Updates the date range button text with the current filter range
     */
    private void setDateFilterButtonText() {
       	buttonDateRange.setText(Formatting.formatDateRangeButtonText(dateRangeSlider.getStartDate(), dateRangeSlider.getEndDate()));
    }

	
	/**
	 * Show the child activity for the speed diagram
	 */
	public void startTrackGraphActivity() {
		Intent newIntent = new Intent(this, TrackGraphActivity.class);
		newIntent.putExtras(getIntent().getExtras());
		startActivityImpl("TrackGraph", newIntent, R.anim.translation_ltor_in2, R.anim.translation_ltor_out2);
	}
	
	/**
	 * Show the child activity for the map
	 */
	public void startTrackMapActivity() {
		Intent newIntent = new Intent(this, TrackMapActivity.class);
		newIntent.putExtras(getIntent().getExtras());
		startActivityImpl("TrackMap", newIntent, R.anim.translation_rtol_in2, R.anim.translation_rtol_out2);
	}
	
	/**
	 * Implementation method to start the child activity. Uses the LocalActivityManager
	 * to start the activity, then adds the view to the view animator.
	 * @param id
	 * @param intent
	 */
	private void startActivityImpl(String id, Intent intent, int animEnter, int animExit) {
       	// Read before the new child is started. Only the first start has no old view to remove.
       	boolean noActivityShown = (currentActivity == null);
		
       	Window wHandle = getLocalActivityManager().startActivity(id, intent);
        if (wHandle != null) {
	        View view = wHandle.getDecorView();
	        viewAnimator.addView(view);
	        viewAnimator.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), animEnter));
	        viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), animExit));
	        viewAnimator.showNext();
        }
        
        if (!noActivityShown) {
        	// The new view was added at the end and is now shown. Removing index 0 drops the old
        	// view, so the animator never holds more than one view after a swap.
        	viewAnimator.removeViewAt(0);
        }
        // When showing the new Activity, always supply the currently shown
        // track
        showTrack(currentTrack);
	}
    
    /**
     * Notify the current child activity of the track to be shown.
     * @param track Must be a number between 0 and trackStartTimes.length - 1
     */
    private void showTrack(int track) {
    	currentTrack = track;
    	
    	// With an empty list, the child still gets the array, with index 0, end time 0 and an
    	// empty resort name.
    	if (trackStartTimes.length == 0)
    	{
    		titleRunDate.setText("");
            titleRunNumber.setText(""); // no track
            currentActivity.showTrack(trackStartTimes, 0, 0, "");
    	} else {
        	long trackStartTime = trackStartTimes[currentTrack];
        	// Fallback end time of start + 1 when the run cannot be matched uniquely.
        	long trackEndTime = trackStartTime + 1;
        	String resortName = "";
        	StringBuilder titleBarText = new StringBuilder();

        	// The window from trackStartTime to trackStartTime + 1 matches only the run that
        	// starts at that exact millisecond. The end time and resort are used only when exactly
        	// one run matches.
        	List<ISlopeTrackData.Run> runsOverlappingDate = data.getRuns(trackStartTime, trackStartTime + 1, -1);
        	if ((runsOverlappingDate != null) && (runsOverlappingDate.size() == 1))
        	{
        		ISlopeTrackData.Run run = runsOverlappingDate.get(0);
        		if (run != null) {
	        		trackEndTime = run.getEndTime();

	        		ISkiResortData.Resort resort = data.getResortById(run.getResortId());
	        		if (resort != null) {
	        			resortName = resort.getName();
	        			titleBarText.append(resort.getName()).append(", ");
	        		}
        		}
        	}
        	
        	// Format Date in a way used across the whole app
        	titleBarText.append(String.format("%ta ", trackStartTime));
        	titleBarText.append(DateFormat.getDateInstance(DateFormat.SHORT).format(trackStartTime));
        	
        	titleRunDate.setText(titleBarText.toString());
            // The displayed run number is 1-based, so index 0 shows as run 1.
            titleRunNumber.setText(String.format(getString(R.string.track_title_run_number), currentTrack + 1));
            currentActivity.showTrack(trackStartTimes, currentTrack, trackEndTime, resortName);
    	}
    }
 
    /**
     * Initializes the activity group to show all tracks on the day of the given time in chronological order.
     * @param dateWithinDay
     */
    private void initializeForOneDay(long dateWithinDay) {
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(dateWithinDay);

    	int startTimeYear = cal.get(Calendar.YEAR);
    	int startTimeMonth = cal.get(Calendar.MONTH);
    	int startTimeDay = cal.get(Calendar.DAY_OF_MONTH);
    	
		// All start times must be in ascending order, so that the runs of one day form a
		// contiguous index range.
		long[] startTimes = data.getRunStartTimes(-1);
		int firstTrackOfTheDay = -1;
		// -2, so that a day without runs gives an empty list
		int lastTrackOfTheDay = -2;
		for (int i = 0; i < startTimes.length; i++) {
			cal.setTimeInMillis(startTimes[i]);
			if ((cal.get(Calendar.YEAR) == startTimeYear) && (cal.get(Calendar.MONTH) == startTimeMonth) && (cal.get(Calendar.DAY_OF_MONTH) == startTimeDay)) {
				lastTrackOfTheDay = i;
				if (firstTrackOfTheDay == -1) {
					firstTrackOfTheDay = i;
				}
				if (startTimes[i] == dateWithinDay) {
					// The index is relative to the first run of the day. If no start time equals
					// dateWithinDay exactly, currentTrack keeps its previous value. Example: the
					// day's runs sit at indices 3 to 5 and dateWithinDay equals startTimes[4],
					// which gives currentTrack 1 and an array of length 3.
					currentTrack = i - firstTrackOfTheDay;
				}
			}
		}
		trackStartTimes = new long[lastTrackOfTheDay - firstTrackOfTheDay + 1];
		for (int i = firstTrackOfTheDay; i <= lastTrackOfTheDay; i++) {
			trackStartTimes[i - firstTrackOfTheDay] = startTimes[i];
		}
    }
    
    /**
     * Initializes the activity group to show all tracks of one resort in chronological order.
     * @param resortId
     */
    private void initializeForOneResort(int resortId) {
    	// The slider dates are widened to whole days, so runs on the first and last selected day
    	// are included.
    	long startDate = SuvaDateUtils.startTimeOfDay(dateRangeSlider.getStartDate());
    	long endDate = SuvaDateUtils.endTimeOfDay(dateRangeSlider.getEndDate());

		long[] startTimes = data.getRunStartTimes(resortId);
		if (startTimes.length > 0) {
			// The slider bounds are reset to the resort's full span, from the first to the last
			// run, while the current selection is kept.
			dateRangeSlider.setDateRange(startTimes[0], startTimes[startTimes.length - 1], startDate, endDate);
		}
		
		int startIdx = 0;
		// Both trims assume ascending start times. Example: with times [1, 5, 9] and a range of 4
		// to 8, startIdx becomes 1 and endIdx becomes 2, which gives [5]. If no time falls in the
		// range, the array is empty.
		while ((startIdx < startTimes.length) && (startTimes[startIdx] < startDate)) {
			startIdx++;
		}
		int endIdx = startTimes.length;
		while ((endIdx > 0) && (startTimes[endIdx - 1] > endDate)) {
			endIdx--;
		}
		
		trackStartTimes = new long[endIdx - startIdx];
		System.arraycopy(startTimes, startIdx, trackStartTimes, 0, endIdx - startIdx);
    }


	// Tracking.Trackable
	@Override
	public String getTrackingId() {
		return trackingId;
	}

	@Override
	public String getTrackingExtra() {
		return trackingExtra;
	}
}
