/*
 * Shows one run of a track: totals, speed and height graphs over time, and a touch readout.
 * showTrack sets the run's time range and calls setGraphData, which builds a RunData from the
 * injected data, fills the stat labels and graphs, and keeps the distance points. updateToNewSize
 * then places the max and min labels once the graphs exist. dispatchTouchEvent catches touches
 * over either graph area and turns them into a graph column for onTouch, which shows distance,
 * time, height and speed at that column with a vertical line. The share button draws an offscreen
 * height view into a bitmap and passes it to SharingUtils.shareRun.
 */
package ch.melvevan.slopetrack;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.melvevan.slopetrack.activitygroup.TrackActivityGroup;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.sharing.SharingUtils;
import ch.melvevan.slopetrack.util.Formatting;
import ch.melvevan.slopetrack.util.Graph;
import ch.melvevan.slopetrack.util.RunData;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class TrackGraphActivity extends BaseActivity implements TrackBaseActivity {
	@InjectView(R.id.track_graph_viewgroup) 	  View graphViewGroup;
	@InjectView(R.id.track_graph_speed) 		  GraphView speedGraph;
	@InjectView(R.id.track_graph_height) 		  GraphView heightGraph;
	@InjectView(R.id.track_value_total_time)	  TextView totalTimeValueView;
	@InjectView(R.id.track_value_total_distance)  TextView totalDistanceValueView;
	@InjectView(R.id.track_value_speed_max)       TextView speedMaxValueView;
	@InjectView(R.id.track_value_average_speed)   TextView speedAverageValueView;
	@InjectView(R.id.track_value_height_difference) TextView heightDifferenceValueView;
	@InjectView(R.id.track_value_height_max)      TextView heightMaxValueView;
	@InjectView(R.id.track_value_height_min) 	  TextView heightMinValueView;
	@InjectView(R.id.track_value_speed)           TextView speedValueView;
	@InjectView(R.id.track_value_layout_speed) 	  RelativeLayout speedValueLayout;
	@InjectView(R.id.track_value_height) 	      TextView heightValueView;
	@InjectView(R.id.track_value_layout_height)   RelativeLayout heightValueLayout;
	@InjectView(R.id.track_value_distance_time)   TextView distanceTimeValueView;
	@InjectView(R.id.track_value_layout_distance_time) RelativeLayout distanceTimeValueLayout;
	@InjectView(R.id.track_position_line_speed)   PositionLineView posLine1;
	@InjectView(R.id.track_position_line_height)  PositionLineView posLine2;
	@InjectView(R.id.track_value_hint_speed)      TextView speedHintValueView;
	@InjectView(R.id.track_value_hint_reaction_distance) TextView reactionDistanceValueView;
	@InjectView(R.id.track_label_distance)        TextView distanceLabel; 
	@InjectView(R.id.track_label_height)    	  TextView heightLabel;
	@InjectView(R.id.track_button_more_tips)      Button buttonMoreTips;
	
	View[] tipViews = new View[SecurityTips.Tip.values().length];
	
	@InjectView(R.id.button_share) 	     Button buttonShare;

	@Inject ISlopeTrackData data;
	@Inject ITransferManager transferManager;

	/**
	 * Time range and one-based number of the run; showTrack sets them, and setGraphData and the
	 * share button use them.
	 */
	private long startTime;
	private long endTime;
	private int runNumber;
	/**
	 * Run length (0 when RunData has none) and total time from the last setGraphData, reused when
	 * sharing.
	 */
	private float runLength;
	private long totalTime;
	/**
	 * Cached distance-over-time graph for onTouch; setGraphData clears it and stores its points in
	 * distanceX and distanceY, and onTouch builds it to the speed graph's width.
	 */
	private Graph distanceGraph;
	private float[] distanceX;
	private float[] distanceY;
	private String resortName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		trackingId = "tracks-details-abfahrt";

		setContentView(R.layout.track_graph);    
		
		StyleManager.customizeStyleForActivity(this, R.string.tab_name_tracks);
		// Set here and again in onResume, so the group points at this screen whenever it returns
		// to the front.
		TrackActivityGroup.getInstance().currentActivity = this;
	    
	    buttonMoreTips.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tracking.trackButtonTap(TrackGraphActivity.this, "Mehr");
				SlopeTrackActivity.getInstance().showInfoTab("tips", "speed");
			}
		});
		buttonShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View buttonView) {
				Tracking.trackButtonTap(TrackGraphActivity.this, "Share");
				transferManager.sendUserTracking("track://sharing/general/oneRun");
				// The share image comes from a separate layout, inflated without a parent, and
				// gets the same styling as the screen.
				View v = getLayoutInflater().inflate(R.layout.share_run_height_view, null);
				StyleManager.customizeStyleForViewAndSubviews(v);
				
				GraphView graphView = (GraphView)v.findViewById(R.id.track_graph_height);
				
				TextView heightMaxValue  = (TextView)v.findViewById(R.id.track_value_height_max);
				TextView heightMinValue  = (TextView)v.findViewById(R.id.track_value_height_min);
				TextView heightDiffValue = (TextView)v.findViewById(R.id.track_value_height_difference);
				TextView distanceValue   = (TextView)v.findViewById(R.id.track_value_total_distance);
				TextView timeValue       = (TextView)v.findViewById(R.id.track_value_total_time);
				
				final int width = 370;
				graphView.setDrawMinValueLine(true);
				graphView.setDrawMaxValueLine(true);
				// The view is measured exactly 370 px wide and at most 300 px high, and laid out,
				// before the data is set and the labels are placed.
				v.measure(View.MeasureSpec.makeMeasureSpec(width, 
						View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
				v.layout(0, 0, width, v.getMeasuredHeight());
				// Reuses the on-screen height graph's points, so the image shows whichever run
				// showTrack last loaded.
				graphView.setData(heightGraph.X, heightGraph.Y);
				float maxHeight = graphView.getGraph().getMaxY();
				float minHeight = graphView.getGraph().getMinY();
				// Each height is rounded to the nearest whole unit before subtracting: 1823.6 and
				// 1200.4 give 1824 - 1200 = 624.
				int heightDiff = (int)(0.5f + maxHeight) - (int)(0.5f + minHeight);
				heightMaxValue.setText(Formatting.formatHeight(maxHeight));
				heightMinValue.setText(Formatting.formatHeight(minHeight));
				heightDiffValue.setText(Formatting.formatHeight(heightDiff));
				distanceValue.setText(Formatting.formatDistance(runLength));
				timeValue.setText(Formatting.formatTime(totalTime));
				positionValueView(
						heightMaxValue, 
						(RelativeLayout)v.findViewById(R.id.track_value_layout_height),
						graphView.getGraph().getViewXforMaxY(), 0);
				positionValueView(
						heightMinValue, 
						(RelativeLayout)v.findViewById(R.id.track_value_layout_height),
						graphView.getGraph().getViewXforMinY(), 0);

				// measure and lay out again now that the value labels have moved
				v.measure(View.MeasureSpec.makeMeasureSpec(width, 
						View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
				v.layout(0, 0, width, v.getMeasuredHeight());

				// The bitmap is 370 x 300 whatever the measured height, and is marked medium
				// density.
				Bitmap bmp = Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888);
				bmp.setDensity(DisplayMetrics.DENSITY_MEDIUM);
				Canvas c = new Canvas(bmp);
				
				v.draw(c);
				
				SharingUtils.shareRun(
						startTime, 
						endTime, 
						runNumber, 
						resortName, 
						heightDiff, 
						runLength, 
						data.getLocations(startTime, endTime), 
						bmp);
				
				// The bitmap is recycled as soon as shareRun returns, so shareRun must be done
				// with it by then.
				bmp.recycle();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		TrackActivityGroup.getInstance().currentActivity = this;
	}
	
	@Override
	public void showTrack(long[] runStartTimes, int trackNum, long trackEndTime, String resortName) {
    	// An empty start-time array gives start 0; otherwise trackNum must be a valid index.
    	// runNumber is one-based.
    	startTime = (runStartTimes.length > 0) ? runStartTimes[trackNum] : 0;
		endTime = trackEndTime;
    	runNumber = trackNum + 1;
    	this.resortName = resortName;
		setGraphData();
		speedGraph.setDrawMaxValueLine(true);
		heightGraph.setDrawMaxValueLine(true);
		heightGraph.setDrawMinValueLine(true);
		// The readout labels and position lines stay hidden until the first touch reaches onTouch.
		distanceTimeValueView.setVisibility(View.GONE);
		speedValueView.setVisibility(View.GONE);
		heightValueView.setVisibility(View.GONE);
		posLine1.setVisibility(View.GONE);
		posLine2.setVisibility(View.GONE);
		updateToNewSize();
	}
	
	/**
	 * Places the max and min labels over their graph columns; until both GraphViews have built a
	 * Graph, it reposts itself on graphViewGroup and tries again.
	 */
	private void updateToNewSize() {
		if (heightGraph.getGraph() == null || speedGraph.getGraph() == null) {
			// graphs not laid out yet, retry after the next layout pass
			graphViewGroup.post(new Runnable() {
				public void run() {
					updateToNewSize();
				}
			});
		}
		else {
			positionValueView(
					heightMaxValueView, 
					heightValueLayout,
					heightGraph.getGraph().getViewXforMaxY(), 
					speedGraph.getLeft());
			positionValueView(
					heightMinValueView, 
					heightValueLayout,
					heightGraph.getGraph().getViewXforMinY(), 
					speedGraph.getLeft());
			positionValueView(
					speedMaxValueView, 
					speedValueLayout,
					speedGraph.getGraph().getViewXforMaxY(), 
					speedGraph.getLeft());
			positionTips();
			
		}
	}
	
	/**
	 * Centres valueView on column x inside fieldLayout through its left margin, adding d =
	 * fieldLayout.getLeft() - left, then clamps the margin so the view stays in the field.
	 * Example: field left 40, left 20, x 100 and width 31 give 100 + 20 - 16 = 104; with field
	 * width 300, the margin must lie between 0 and 269.
	 */
	private static void positionValueView(
			View valueView, RelativeLayout fieldLayout, int x, int left) {
		
		int d = fieldLayout.getLeft() - left;
		int w = valueView.getWidth();
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
		p.leftMargin = Math.max(0, Math.min(fieldLayout.getWidth() - w,
				x + d  - (w + 1) / 2));
		fieldLayout.updateViewLayout(valueView, p);
	}
	
	private void positionTips() {
	}
	
	private void setGraphData() {
		// Every label starts as "-" so a value that RunData cannot supply stays a dash.
		totalTimeValueView.setText("-");
		totalDistanceValueView.setText("-");
		speedMaxValueView.setText("-");
		speedAverageValueView.setText("-");
		heightMaxValueView.setText("-");
		heightMinValueView.setText("-");
		heightDifferenceValueView.setText("-");
		// Reset so a run without a length shares 0 instead of the previous run's length.
		runLength = 0;

		RunData runData = new RunData(startTime, endTime);
		runData.calculateDerivedData(data);
		
		totalTimeValueView.setText(Formatting.formatTime(runData.getTotalTime()));
		if (runData.hasTotalLength()) {
			totalDistanceValueView.setText(Formatting.formatDistance(runData.getRunLength()));
			runLength = runData.getRunLength();
		}
		if (runData.getMaxSpeed() > 0) {
			speedMaxValueView.setText(Formatting.formatSpeed(runData.getMaxSpeed()));
		}
		if (runData.hasAverageSpeed()) {
			speedAverageValueView.setText(Formatting.formatSpeed(runData.getAverageSpeed()));
		}
		if (runData.hasMaxHeight()) {
			heightMaxValueView.setText(Formatting.formatHeight(runData.getMaxHeight()));
		}
		if (runData.hasMinHeight()) {
			heightMinValueView.setText(Formatting.formatHeight(runData.getMinHeight()));
		}
		if (runData.hasHeightDifference()) {
			heightDifferenceValueView.setText(Formatting.formatHeight(runData.getHeightDifference()));
		}
		totalTime = runData.getTotalTime();
		speedGraph.setData(runData.getSpeedXValues(), runData.getSpeedYValues());
		heightGraph.setData(runData.getAltitudeXValues(), runData.getAltitudeYValues());
		speedGraph.invalidate();
		heightGraph.invalidate();

		// Clearing the cache makes onTouch rebuild it from these points; the altitude X values
		// also serve as the time axis for distance.
		distanceGraph = null;
		distanceX = runData.getAltitudeXValues();
		distanceY = runData.getDistanceYValues();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean consumed = false;
		
		// Raw screen coordinates, rounded to the nearest pixel, are compared with on-screen
		// rectangles.
		int x = (int)(0.5f + ev.getRawX());
		int y = (int)(0.5f + ev.getRawY());
		int[] speedGraphLocation = new int[2];
		speedGraph.getLocationOnScreen(speedGraphLocation);
		// Each hit area runs from the top-left of its label, which getLocationOnScreen writes into
		// the first two slots, to the bottom-right of its graph.
		int[] speedRect = new int[4];
		distanceLabel.getLocationOnScreen(speedRect);
		speedRect[2] = speedGraphLocation[0] + speedGraph.getWidth();
		speedRect[3] = speedGraphLocation[1] + speedGraph.getHeight();
		int[] heightRect = new int[4];
		heightLabel.getLocationOnScreen(heightRect);
		int[] heightGraphLocation = new int[2];
		heightGraph.getLocationOnScreen(heightGraphLocation);
		heightRect[2] = heightGraphLocation[0] + heightGraph.getWidth();
		heightRect[3] = heightGraphLocation[1] + heightGraph.getHeight();
		if (    (x >= speedRect[0] && x < speedRect[2] && y >= speedRect[1] && y < speedRect[3])
			 || (x >= heightRect[0] && x < heightRect[2] && y >= heightRect[1] && y < heightRect[3])) {
		
			// Both areas measure x against speedGraph's left edge and width, clamped to 0..width -
			// 1; with the graph at screen x 40 and 300 px wide, a raw x of 500 gives column 299.
			int width = speedGraph.getWidth();
			int[] location = new int[2];
			speedGraph.getLocationOnScreen(location);
			int viewX = Math.min(width - 1, 
					                   Math.max(0, x - location[0]));
			
			onTouch(viewX);
			consumed = true;
		}
		// Touches outside both areas take the normal dispatch; handled touches never reach child
		// views.
		if (!consumed) {
			consumed = super.dispatchTouchEvent(ev);
		}
		return consumed;
	}
	
	/**
	 * Updates every readout for graph column x, which dispatchTouchEvent has already clamped into
	 * the speed graph's width.
	 */
	public void onTouch(int x) {
		
		int width = speedGraph.getWidth();
		// The distance graph needs at least two points and is rebuilt whenever its sample count no
		// longer matches the speed graph's width, such as after a size change.
		if (distanceX != null && distanceY != null && distanceX.length >= 2
				&& (distanceGraph == null || distanceGraph.getSampleCount() != width)) {
			distanceGraph = new Graph(distanceX, distanceY, distanceX.length, width);
		}
		if (distanceGraph != null) {
			// The column is converted back to its data x, used as elapsed time, and to the
			// distance there, shown as "distance / time".
			long t = (long)distanceGraph.viewXtoDataX(x);
			float s = distanceGraph.getYforViewX(x);
			distanceTimeValueView.setText(Formatting.formatDistance(s) + " / " + Formatting.formatTime(t));
		}
		else {
			distanceTimeValueView.setText("- / -");
		}

		// A graph that has not been built yet shows "-".
		if (heightGraph.getGraph() != null) {
			float height = heightGraph.getGraph().getYforViewX(x);
			heightValueView.setText(Formatting.formatHeight(height));
		}
		else {
			heightValueView.setText("-");
		}
		
		if (speedGraph.getGraph() != null) {
			float speed = speedGraph.getGraph().getYforViewX(x);
			speedValueView.setText(Formatting.formatSpeed(speed));
			speedHintValueView.setText(Formatting.formatSpeedForHint(speed));
			reactionDistanceValueView.setText(Formatting.formatSpeedAsReactionTime(speed));
		}
		else {
			speedValueView.setText("-");
			speedHintValueView.setText("-");
			reactionDistanceValueView.setText("-");
		}
		
		// Labels are made visible before positioning; all three are centred on the same column,
		// and both lines move to x.
		distanceTimeValueView.setVisibility(View.VISIBLE);
		speedValueView.setVisibility(View.VISIBLE);
		heightValueView.setVisibility(View.VISIBLE);
		positionValueView(distanceTimeValueView, distanceTimeValueLayout, x, speedGraph.getLeft());
		positionValueView(heightValueView,       heightValueLayout,       x, speedGraph.getLeft());
		positionValueView(speedValueView,        speedValueLayout,        x, speedGraph.getLeft());
		posLine1.setVisibility(View.VISIBLE);
		posLine2.setVisibility(View.VISIBLE);
		posLine1.setLineX(x);
		posLine2.setLineX(x);
	}
}
