package ch.melvevan.slopetrack;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.melvevan.slopetrack.data.AggregatedRunData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.sharing.SharingUtils;
import ch.melvevan.slopetrack.util.Formatting;

/**
 * Drives the statistics panel of an activity: switches between the portrait list and the landscape
 * statistics, fills the legend labels and renders the share image.
 */
public class StatisticsActivityExtension implements StatisticsView.OnGroupSelectedListener {

    private CalculateStatisticsDataTask statisticsDataCalculationTask;

    ISlopeTrackData data;
    final ITransferManager transferManager;
    
	enum DisplayMode {
		NONE,
		LIST,
		STATISTICS
	};

	/**
	 * NONE until updateLayout first runs, so isPortraitDisplayMode returns false until then.
	 */
	private DisplayMode displayMode;
	
    ViewGroup portraitLayout;
    ViewGroup landscapeLayout;
    View statisticsCalculatingLayout;
    View statisticsDisplayLayout;
    TextView titleBarStats;
    TextView scopeLabel;
    TextView nrOfRunsLabel;
    TextView altitudeDifferenceLabel;
    TextView distanceLabel;
    TextView averageSpeedLabel;
    TextView durationLabel;
    Button buttonDetails;
    Button buttonShare;
    ProgressBar statisticsProgressBar;
    StatisticsView sv;
    
    OnStatisticsGroupSelectedListener onStatisticsGroupSelectedListener;

    private AggregatedRunData statisticsData;
    
    /**
     * All views are looked up in the activity, so its content view must already hold these ids. A
     * missing statisticsView makes the listener assignment below throw.
     */
    public StatisticsActivityExtension(final Activity activity, int portraitLayoutId, ISlopeTrackData data, final ITransferManager transferManager) {
    	
    	this.data = data;
    	this.transferManager = transferManager;
    	
    	displayMode = DisplayMode.NONE;

    	portraitLayout = (ViewGroup) activity.findViewById(portraitLayoutId);
    	landscapeLayout = (ViewGroup) activity.findViewById(R.id.layout_tracks_statistics);
    	
    	statisticsCalculatingLayout = activity.findViewById(R.id.statistics_calculating_layout);
    	statisticsDisplayLayout = activity.findViewById(R.id.statistics_display_layout);
    	titleBarStats = (TextView) activity.findViewById(R.id.titlebar_stats_textview);
    	scopeLabel = (TextView) activity.findViewById(R.id.scope_label);
    	nrOfRunsLabel = (TextView) activity.findViewById(R.id.nr_of_runs_label);
    	altitudeDifferenceLabel = (TextView) activity.findViewById(R.id.altitude_difference_label); 
    	distanceLabel = (TextView) activity.findViewById(R.id.distance_label);
    	averageSpeedLabel = (TextView) activity.findViewById(R.id.average_speed_label);
    	durationLabel = (TextView) activity.findViewById(R.id.duration_label);
    	buttonDetails = (Button) activity.findViewById(R.id.button_details);
    	buttonShare = (Button) activity.findViewById(R.id.button_share);
    	statisticsProgressBar = (ProgressBar) activity.findViewById(R.id.statistics_progress_bar);
    	sv = (StatisticsView) activity.findViewById(R.id.statisticsView);
    	
    	// we instantiate a default statistics data object
        statisticsData = new AggregatedRunData();
    	
    	// We listen to group selection events
        sv.onGroupSelectedListener = this;
        
        // We set the data object in the configuration object for statistics view
        sv.configuration.aggregatedRunData = statisticsData;

        // The tracking label is chosen from the state before it is flipped.
        buttonDetails.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (sv.configuration.showDetails) {
					Tracking.trackButtonTap(activity, "Detail aus");
				} else {
					Tracking.trackButtonTap(activity, "Detail ein");
				}
				
				sv.configuration.showDetails = !sv.configuration.showDetails;
				sv.invalidate();
			}
		});
        
        buttonShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				transferManager.sendUserTracking("track://sharing/general/statistics");
				Tracking.trackButtonTap(activity, "Share");
				
				// We create an invisible view for displaying the actual sharing view!
				
				// First, we use a temporary layout to inflate the sharing view from the tracks_statistics layout
				ViewGroup tempLayout = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.tracks_statistics, null); 

				// The view to be shared is statistics_display_layout; we get it out of the temporary layout and apply the custom skin
				View shareView = (View) tempLayout.findViewById(R.id.statistics_display_layout);
				// The skin is applied to the inflated copy, which is never attached to the screen.
				// The visible panel is left as it is.
				StyleManager.customizeStyleForViewAndSubviews(shareView);
				
				
				/*
				 * We get appropriate references to all views in the shareView.
				 * Doing this is error-prone in 3 ways:
				 * * When the layout changes, but this code does not
				 * * When shareView.findViewById(...) is called with a "wrong" id. Example: titlebar_stats_textview -> title
				 * * When the wrong TextView is set to visible or invisible.
				 * Nevertheless, it is less complicated than the alternative, which is to create a view object and 
				 * a layout representing the shareView from scratch.
				 *  
				 */
				// The statistics view for displaying statistics and the details
				StatisticsView shareSv = (StatisticsView) shareView.findViewById(R.id.statisticsView);
				
				// The title in the place of the titlebar (title for statistics displayed on sharing view)
				TextView sharingTitleL = (TextView) shareView.findViewById(R.id.sharing_title_label);
		    	// These ids match the on-screen labels, but the lookups run inside the copy, so
		    	// filling them leaves the visible legend untouched.
		    	TextView scopeL = (TextView) shareView.findViewById(R.id.scope_label);
		    	TextView nrOfRunsL = (TextView) shareView.findViewById(R.id.nr_of_runs_label);
		    	TextView altitudeDifferenceL = (TextView) shareView.findViewById(R.id.altitude_difference_label); 
		    	TextView distanceL = (TextView) shareView.findViewById(R.id.distance_label);
		    	TextView averageSpeedL = (TextView) shareView.findViewById(R.id.average_speed_label);
		    	TextView durationL = (TextView) shareView.findViewById(R.id.duration_label);
		    	
		    	// The "share" button.
		    	Button buttonShare = (Button) shareView.findViewById(R.id.button_share);
		    	
		    	View panelShadow = (View) shareView.findViewById(R.id.panel_shadow);
		    	
		    	// The next few lines show the sharing view in a 770 x 451 container.
		    	// By varying the layout code above, also other sizes may be realized.

    	        // We measure and layout the shareView in a rectangular area (image size).
		    	shareView.measure(View.MeasureSpec.makeMeasureSpec(770, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(451, View.MeasureSpec.AT_MOST));
    	    	// This first pass gives shareSv a size before dataDidUpdate is called. The width
    	    	// is exactly 770 and the height at most 451.
    	    	shareView.layout(0, 0, 770, shareView.getMeasuredHeight());
		    	
		    	// We update data and settings in the share statistics view
	    		shareSv.configuration.aggregatedRunData = statisticsData;
	    		
	    		// We copy the current "showDetails" value
	    		StatisticsView realSv = (StatisticsView) activity.findViewById(R.id.statisticsView);
	    		// Looked up again from the activity, so the image shows the same details setting
	    		// as the visible view at tap time.
	    		shareSv.configuration.showDetails = realSv.configuration.showDetails;
	    		
	    		// Somehow, if dataDidUpdate() is not called, the StatisticsView does not know about its dimensions...
	        	shareSv.dataDidUpdate();
	    		
	        	// We set the texts in the legend
	        	updateStatisticsLegend(scopeL, nrOfRunsL, altitudeDifferenceL, distanceL, averageSpeedL, durationL);
	        	
	        	// We show the title label on the shareView; the title is actually the same as displayed in the normal titlebar
	        	sharingTitleL.setText(titleBarStats.getText());
	        	// The title is made visible only in the copy, since the screen shows it in the
	        	// title bar instead.
	        	sharingTitleL.setVisibility(View.VISIBLE);
	        	
	        	// We hide the share button and the panel shadow
	        	buttonShare.setVisibility(View.GONE);
	        	panelShadow.setVisibility(View.GONE);

	        	// We measure and layout the shareView again now that the content changed
	        	shareView.measure(View.MeasureSpec.makeMeasureSpec(770, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(451, View.MeasureSpec.AT_MOST));
    	    	// The second pass is needed because the new texts, the visible title and the
    	    	// hidden button and shadow change the measured height.
    	    	shareView.layout(0, 0, 770, shareView.getMeasuredHeight());
		        
    	    	// We create a bitmap corresponding to the measured view's dimensions
	        	Bitmap statsBmp = Bitmap.createBitmap(770, 451, Bitmap.Config.ARGB_8888);
	        	
	        	// We create a separate Canvas from the bitmap and draw the view in there
	        	statsBmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	        	// The bitmap is always 770 x 451. A shorter view leaves the lower area of the new
	        	// bitmap transparent. Default density keeps the image from being scaled to the
	        	// screen density.
	        	Canvas statsCanvas = new Canvas(statsBmp);
    	    	shareView.draw(statsCanvas);
    	    	
    	    	// Finally we send out this image via SharingUtils. 
    	        SharingUtils.shareStatistics(statsBmp, shareSv.configuration);
    	    	
                // After sharing is done, we recycle the bitmap
    	        statsBmp.recycle();
			}
		});
    }

    /*
     * Public methods for controlling the data set.
     */             	
    
    // Reset the data (remove all groups)
    public void clearData() {
    	statisticsData.clear();
    }
    
    // Set a title for the statistics view
    public void setTitle(String title) {
		titleBarStats.setText(title);
    }

    // Set the title for details (for sharing images)
    public void setSharingLabelText(String text) {
		statisticsData.labelForSharing = text;
    }

    // Set the resort id of the statistics data
    public void setResortId(int resortId) {
    	statisticsData.resortId = resortId;
    }

    // Listener configuration methods
    public void setOnStatisticsGroupSelectedListener(OnStatisticsGroupSelectedListener onStatisticsGroupSelectedListener) {
    	this.onStatisticsGroupSelectedListener = onStatisticsGroupSelectedListener;
    }
    
    // Portrait vs landscape mode - methods to be called by the activity to check and control the display mode
    public boolean isPortraitDisplayMode() {
    	// Only LIST counts as portrait, so this is false both in landscape and before the first
    	// updateLayout.
    	return (displayMode == DisplayMode.LIST);
    }
    
    // Calculating, updating, displaying stats

    public void addGroup(String label, long id, int resortId, long time, AggregatedRunData.GroupType type) {
    	
    	// The type goes on the returned group, not on statisticsData itself.
    	AggregatedRunData newGroup = statisticsData.addRunGroup(label, id, resortId, time);
    	newGroup.type = type;
	    
    }
    
    // Some helper methods
    private void updateStatisticsLegend(TextView scopeL, TextView nrOfRunsL, TextView altitudeDifferenceL, TextView distanceL, TextView averageSpeedL, TextView durationL) {
    	
    	// While no type is set, the labels keep whatever text they had.
    	if (statisticsData.type != null) {
    		
    		// Resources come from the static SlopeTrackActivity instance, not from the activity
    		// passed to the constructor.
    		SlopeTrackActivity activity = SlopeTrackActivity.getInstance();
    		Resources r = activity.getResources();
    		
    		int numberOfRuns = statisticsData.numberOfRuns;
    		int numberOfSections = statisticsData.groups.size();
    		
    		// DAY, MONTH, SEASON and RESORT count groups, and any other type counts runs. The
    		// singular string is used for exactly 1 and the plural for everything else, including
    		// 0. For example, 3 DAY groups give " 3 " plus the R.string.Tage text.
    		switch (statisticsData.type) {
        	case DAY:
        		String sections = "";
        		if (numberOfSections == 1) {
        			sections = r.getString(R.string.Tag);
        		}
        		else {
        			sections = r.getString(R.string.Tage);
        		}
        		scopeL.setText(String.format(" %d %s ", numberOfSections, sections));
        		break;
        	case MONTH:
        		String months = "";
        		if (numberOfSections == 1) {
        			months = r.getString(R.string.Monat);
        		}
        		else {
        			months = r.getString(R.string.Monate);
        		}
        		scopeL.setText(String.format(" %d %s ", numberOfSections, months));
        		break;
        	case SEASON:
        		String seasons = "";
        		if (numberOfSections == 1) {
        			seasons = r.getString(R.string.Saison);
        		}
        		else {
        			seasons = r.getString(R.string.SaisonsStatistics);
        		}
        		scopeL.setText(String.format(" %d %s ", numberOfSections, seasons));
        		break;
        	case RESORT:
        		String places = "";
        		if (numberOfSections == 1) {
        			places = r.getString(R.string.Ort);
        		}
        		else {
        			places = r.getString(R.string.Orte);
        		}
        		scopeL.setText(String.format(" %d %s ", numberOfSections, places));
        		break;
        	default:
        		// RUN
        		String trackstring = "";
        		if (numberOfRuns == 1) {
        			trackstring = r.getString(R.string.Abfahrt);
        		}
        		else {
        			trackstring = r.getString(R.string.Abfahrten);
        		}
        		scopeL.setText(String.format(" %d %s ", numberOfRuns, trackstring));
        		
        	}
    		

        	nrOfRunsL.setText(String.format("%d %s", statisticsData.numberOfRuns, (statisticsData.numberOfRuns==1) ? r.getString(R.string.Abfahrt) : r.getString(R.string.Abfahrten)));
        	// Altitude is rounded to whole units and distance is shown with two decimals.
        	altitudeDifferenceL.setText(String.format("%1.0f %s", statisticsData.altitudeDifference, r.getString(R.string.hm)));
        	distanceL.setText(String.format("%1.2f %s", statisticsData.distance, r.getString(R.string.km)));
        	averageSpeedL.setText(String.format("\u2205 %1.0f %s", statisticsData.averageSpeedExcludingStops * 3.6, r.getString(R.string.kmh)));
        	durationL.setText(Formatting.formatTime(statisticsData.duration));
        	
        	// Depending on the group type, the nrOfRunsView may make no sense
        	if (statisticsData.type == AggregatedRunData.GroupType.RUN) {
        		nrOfRunsL.setVisibility(View.GONE);
        	} else {
        		nrOfRunsL.setVisibility(View.VISIBLE);
        	}
    		
        	
    	}
    	
    }
    
    /**
     * The two conditions are exact opposites, so exactly one branch runs per call.
     */
    protected void updateLayout() {

    	SlopeTrackActivity activity = SlopeTrackActivity.getInstance();
    	Resources r = activity.getResources();
    	
    	// we check the screen orientation
		if(r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			
			displayMode = DisplayMode.LIST;
			
			// In portrait, we show portraitLayout and hide landscapeLayout
			portraitLayout.setVisibility(View.VISIBLE);
			landscapeLayout.setVisibility(View.GONE);
			
			// We kill any still running AsyncTasks
    		if (statisticsDataCalculationTask != null)
    		{
    			// cancel(true) may interrupt the running task. Clearing the reference stops a
    			// later portrait call from cancelling it again.
    			statisticsDataCalculationTask.cancel(true);
    			statisticsDataCalculationTask = null;
    		}
		}
		if(r.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {

			displayMode = DisplayMode.STATISTICS;
			
			// In landscape, we hide portraitLayout and show landscapeLayout 
			portraitLayout.setVisibility(View.GONE);
			landscapeLayout.setVisibility(View.VISIBLE);
			
			// We calculate the statistics data now, though it may already have been calculated
			statisticsData.calculate(data);

			// We make sure the statistics calculating view is hidden and the statistics display view is shown
    		statisticsCalculatingLayout.setVisibility(View.GONE);
    		// The calculation above is synchronous, so the result can be shown right away.
    		statisticsDisplayLayout.setVisibility(View.VISIBLE);
    		
    		onStatisticsDataUpdated();
		}
	}

	/**
	 * dataDidUpdate must come before invalidate so the redraw uses the new data.
	 */
	private void onStatisticsDataUpdated() {
		sv.dataDidUpdate();
    	updateStatisticsLegend(scopeLabel, nrOfRunsLabel, altitudeDifferenceLabel, distanceLabel, averageSpeedLabel, durationLabel);
		sv.invalidate();
	}
	   


    @Override
	public void groupSelected(int groupNumber) {

    	// Group numbers at or beyond the group count are ignored.
    	if (groupNumber < statisticsData.groups.size()) {
    	
	    	AggregatedRunData group = statisticsData.groups.get(groupNumber);
	    	
	    	// Selecting a RUN group is not forwarded. The listener is optional.
	    	if (statisticsData.type != AggregatedRunData.GroupType.RUN && onStatisticsGroupSelectedListener != null) {
		    	onStatisticsGroupSelectedListener.onStatisticsGroupSelected(group.id, group.time);
	    	}
    	}
	}
    
    /**
     * Runs calculate off the UI thread and then calls updateLayout on the UI thread. In landscape,
     * updateLayout calculates once more.
     */
    private class CalculateStatisticsDataTask extends AsyncTask<AggregatedRunData, Integer, Integer> implements AggregatedRunData.AggregatedRunDataCalculationListener {

		@Override
		protected Integer doInBackground(AggregatedRunData... params) {
			AggregatedRunData runData = params[0];
			
			// The listener is set before calculate so that progress reports from this calculation
			// reach this task.
			runData.onProgressUpdateListener = this;
			runData.calculate(data);

			return 0;
		}
    	
		public void onProgressUpdate(float progress) {
			statisticsProgressBar.setMax(1000);
			// A fraction from 0 to 1 is mapped onto 0 to 1000, rounded up. For example, 0.4567
			// gives 457 and 0.0001 gives 1.
			statisticsProgressBar.setProgress((int) Math.ceil(progress*1000));
		}

		@Override
		protected void onPostExecute(Integer result) {

			updateLayout();
		}
    }
    
    /**
     * Receives the id and time of the selected group, for groups other than RUN.
     */
    public interface OnStatisticsGroupSelectedListener {
        public void onStatisticsGroupSelected(long groupId, long groupTime);
    }
}
