/*
 * Shows on a satellite map one label for each visited ski resort with runs in a chosen date range,
 * and opens that resort's tracks when its label is tapped. initializeForDateRange reads resorts
 * from the injected data source into ResortInfo entries and hands them to ResortsOverlay. On every
 * draw the overlay projects them to screen pixels as OverlayItems, merges labels whose boxes
 * overlap into one count label, and keeps the result for tap hits. The date slider, map position
 * and record button are refreshed in onVisibleAgain, which also runs when run data changes.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import ch.melvevan.slopetrack.activitygroup.TrackActivityGroup;
import ch.melvevan.slopetrack.activitygroup.TracksActivityGroup;
import ch.melvevan.slopetrack.data.AggregatedRunData;
import ch.melvevan.slopetrack.data.IDataNotificationManager;
import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.util.Formatting;
import ch.melvevan.slopetrack.util.SuvaDateUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class TracksMapActivity extends BaseMapActivity implements
		IDataNotificationManager.OnDataChangedListener {
	/**
	 * Injected as a static field and passed to the statistics extension created in onCreate.
	 */
	@Inject static ITransferManager transferManager;
	@Inject IDataNotificationManager dataNotificationManager;
	@Inject ISlopeTrackData data;

	@InjectView(R.id.date_range) DateRangeSlider dateRangeSlider;
	@InjectView(R.id.tracks_map_show_list) Button buttonList;
	@InjectView(R.id.tracks_map_show_date_range_button) Button buttonDateRange;
	@InjectView(R.id.track_button_new) Button buttonNew;
	@InjectView(R.id.track_map) MapView mapView;
	
	private StatisticsActivityExtension statisticsExtension;
	private ResortsOverlay overlay = null;
	/**
	 * A negative zoom level and a null center mean no map position has been saved yet, so
	 * onVisibleAgain falls back to the default view.
	 */
	private int resumeMapZoomLevel = -1;
	private GeoPoint resumeMapCenter = null;
	/**
	 * Earliest and latest run start times, recomputed by updateMinMaxDate and used as the slider's
	 * outer bounds.
	 */
	private long minDate;
	private long maxDate;

	/**
	 * The button label shows the slider's current range, so it must be reset whenever the range is
	 * applied or the bounds change.
	 */
	private void setDateFilterButtonText() {
		buttonDateRange.setText(Formatting.formatDateRangeButtonText(dateRangeSlider.getStartDate(), dateRangeSlider.getEndDate()));
	}

	/**
	 * Fills the ResortsOverlay with data from the database filtered by date range.
	 */
	private void initializeForDateRange() {
		ArrayList<ResortInfo> resorts = new ArrayList<ResortInfo>();
		// Statistic groups are cleared before the loop so each resort added below appears once per
		// refresh.
		statisticsExtension.clearData();

		// The range is widened to whole days: the start of the first selected day through the end
		// of the last.
		List<ISkiResortData.Resort> activityItems = data.getVisitedResorts(
				SuvaDateUtils.startTimeOfDay(dateRangeSlider.getStartDate()),
				SuvaDateUtils.endTimeOfDay(dateRangeSlider.getEndDate()));
    	resorts.ensureCapacity(activityItems.size());
    	
		for (ISkiResortData.Resort resort : activityItems) {
			// Resorts without a location cannot be placed, and resorts with no runs in range are
			// left off both the map and the statistics.
			if (resort.getLocation() != null && resort.getRunCount() > 0) {
	    		Location loc = resort.getLocation();
	        	
	    		ResortInfo resortInfo = new ResortInfo();
	    		resortInfo.id = resort.getId();
	    		// GeoPoint takes integer microdegrees, so degrees are scaled by one million and
	    		// truncated; for example a latitude of 46.5 becomes 46500000.
	    		resortInfo.geoPoint = new GeoPoint((int)(loc.getLatitude() * 1E6),
	        			(int)(loc.getLongitude() * 1E6));
	    		resortInfo.name = resort.getName();
	    		resortInfo.runCount = resort.getRunCount();
	    		
	    		resorts.add(resortInfo);
	    		statisticsExtension.addGroup(resort.getName(), resort.getId(), resort.getId(), -1L,
	    				AggregatedRunData.GroupType.RESORT);
			}
		}
		
		overlay.setResorts(resorts);
		// The overlay rebuilds its labels on the next draw, so invalidating the map is what shows
		// the new resorts.
		mapView.invalidate();
	}
	
	/**
	 * Scans all run start times for the smallest and largest; with no runs minDate stays at
	 * Long.MAX_VALUE - 1 and maxDate at 0.
	 */
	private void updateMinMaxDate() {
		minDate = Long.MAX_VALUE - 1;
		maxDate = 0;
		
		long[] startTimes = data.getRunStartTimes(-1);
		for(int i = 0; i < startTimes.length; i++) {
			minDate = Math.min(minDate, startTimes[i]);
			maxDate = Math.max(maxDate, startTimes[i]);
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingId = "tracks-karte";
        setContentView(R.layout.tracks_map_main);

        // Starting without a saved position makes the first onVisibleAgain use the default center
        // and span.
        resumeMapZoomLevel = -1;
        resumeMapCenter = null;
        
        statisticsExtension = new StatisticsActivityExtension(this,
        		R.id.layout_tracks_map, data, transferManager);
    	String title = String.format("%s %s", getString(R.string.Statistik_fuer), getString(R.string.tab_name_tracks));
    	statisticsExtension.setTitle(title);
    	statisticsExtension.setSharingLabelText(title);
    	
    	StyleManager.customizeStyleForActivity(this, R.string.tab_name_tracks);

        updateMinMaxDate();
        // On creation the slider selects the whole span of recorded runs and starts hidden.
        dateRangeSlider.setDateRange(minDate, maxDate, minDate, maxDate);
        dateRangeSlider.setVisibility(View.GONE);
        setDateFilterButtonText();

        // The overlay must get its resorts from initializeForDateRange before it draws, since draw
        // iterates the resort list.
        overlay = new ResortsOverlay(getResources().getDisplayMetrics().density);
        mapView.getOverlays().add(overlay);
        initializeForDateRange();
        mapView.setSatellite(true);
        
        buttonList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TracksActivityGroup.getInstance().startTracksByDateActivity();
			}
		});

        buttonDateRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button toggles the slider; the filter is applied only when the slider is
				// closed, by refreshing the button text and the resorts.
				if (dateRangeSlider.getVisibility() == View.GONE) {
					dateRangeSlider.setVisibility(View.VISIBLE);
				} else {
					dateRangeSlider.setVisibility(View.GONE);
					setDateFilterButtonText();
					initializeForDateRange();
				}
			}
		});
    }
    
    /**
     * Called when the activity becomes visible again. This method refreshes the display.
     */
    @Override
    public void onVisibleAgain() {
    	super.onVisibleAgain();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		dataNotificationManager.addOnDataChangedListener(this);

		// The refresh below runs only in portrait mode; other orientations just update the layout.
		statisticsExtension.updateLayout();
        if (statisticsExtension.isPortraitDisplayMode()) {
			updateMinMaxDate();
			// New bounds come from the current runs, while the user's selected start and end are
			// kept.
			dateRangeSlider.setDateRange(minDate, maxDate, dateRangeSlider.getStartDate(), dateRangeSlider.getEndDate());
			setDateFilterButtonText();
			initializeForDateRange();

	        // Restore the last map position, or use the default one.
	  		if (resumeMapCenter != null) {
	  			mapView.getController().setCenter(resumeMapCenter);
	  		} else {
	  	        // Default center and span are given in microdegrees, as GeoPoint and zoomToSpan
	  	        // expect.
	  	        mapView.getController().setCenter(new GeoPoint(46890000, 8320000));
	  		}
	  		
	  		if (resumeMapZoomLevel >= 0) {
	  			mapView.getController().setZoom(resumeMapZoomLevel);
	  		} else {
	  			mapView.getController().zoomToSpan(2000000, 4800000);
	  		}

	  		mapView.preLoad();
	  		
	  		// The record button is rebuilt on each refresh so its icon, text and target follow
	  		// whether the tracking service is running now.
	  		if (SlopeTrackService.isRunning()) {
	  			buttonNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_active, 0, 0, 0);
	  			buttonNew.setText(R.string.tracks_button_end_track);
	  			buttonNew.setOnClickListener(new View.OnClickListener() {
	  				public void onClick(View v) {
	  					Intent i = new Intent(TracksMapActivity.this, EndTrackActivity.class);
	  					startActivity(i);
	  				}
	  			});
	  		} else {
	  			buttonNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.recording_inactive, 0, 0, 0);
	  			buttonNew.setText(R.string.tracks_button_new_track);
	  			buttonNew.setOnClickListener(new View.OnClickListener() {
	  				public void onClick(View v) {
	  					Intent i = new Intent(TracksMapActivity.this, NewTrackActivity.class);
	  					startActivity(i);
	  				}
	  			});
	  		}
        }
    }

	@Override
    protected void onPause() {
    	super.onPause();
		// The map position is saved here so onVisibleAgain can restore it when the screen returns.
		dataNotificationManager.removeOnDataChangedListener(this);
		resumeMapCenter = mapView.getMapCenter();
		resumeMapZoomLevel = mapView.getZoomLevel();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.callSuperOnConfigurationChanged(newConfig);
    	
    	// Tab visibility and the statistics layout follow the new orientation; the map data is
    	// refreshed only when onVisibleAgain runs in portrait mode.
    	SlopeTrackActivity.getInstance().setTabsVisibility(newConfig);

    	statisticsExtension.updateLayout();
    }

    @Override
    public void onRunDataChanged() {
    	// A data change reruns the full visible-again refresh, so bounds, labels and the record
    	// button reflect the new runs.
    	onVisibleAgain();
    }
    	
    /**
     * Draws resort labels and merges overlapping ones. lastItems holds the items from the latest
     * draw and is what onTap tests against.
     */
    public class ResortsOverlay extends Overlay {
    	ArrayList<OverlayItem> lastItems;
    	private Paint mainTextPaint = new Paint();
    	private Paint backgroundPaint = new Paint();
    	private Paint backShadowPaint = new Paint();
    	private Paint backStrokePaint = new Paint();
    	private Paint backStrokePaint2 = new Paint();
    	private Paint bubbleTextPaint = new Paint();
    	private Paint bubbleBackgroundPaint = new Paint();
    	ArrayList<ResortInfo> resorts = null; 

    	final float density;
		final float mainHeight;
		final float mainTextDy;
		final float commentDx;
		final float commentDy;
		final float bubbleR;

		ResortsOverlay(final float density) {
			super();
    		this.density = density;
    		// All sizes scale with screen density; at density 2 the label box is 40 px high and
    		// the bubble radius is 10 px.
    		this.mainHeight = density * 20;
    		this.mainTextDy = 5 * density;
    		this.commentDx = 5 * density;
    		this.commentDy = 5 * density;
    		this.bubbleR = 5 * density;
        	
    		mainTextPaint.setColor(0xffffffff);
    		mainTextPaint.setTextSize(11 * density);
    		mainTextPaint.setTextAlign(Paint.Align.CENTER);
    		mainTextPaint.setTypeface(StyleManager.normTypeface);
    		mainTextPaint.setAntiAlias(true);
    		mainTextPaint.setShadowLayer(0.001f, 0, -1 * density, 0xff000000);

    		backgroundPaint.setStyle(Paint.Style.FILL);
    		backgroundPaint.setColor(getResources().getColor(R.color.titlebar));

    		backShadowPaint.setStyle(Paint.Style.FILL);
    		backShadowPaint.setColor(getResources().getColor(R.color.titlebar));
    		backShadowPaint.setMaskFilter(new BlurMaskFilter(6 * density, BlurMaskFilter.Blur.NORMAL));

    		bubbleTextPaint.setColor(0xff000000);
    		bubbleTextPaint.setTextSize(9 * density);
    		bubbleTextPaint.setTextAlign(Paint.Align.LEFT);
    		bubbleTextPaint.setTypeface(StyleManager.normTypeface);
    		bubbleTextPaint.setAntiAlias(true);

    		bubbleBackgroundPaint.setStyle(Paint.Style.FILL);
    		bubbleBackgroundPaint.setColor(0xffffffff);
    		bubbleBackgroundPaint.setAntiAlias(true);

    		backStrokePaint.setStyle(Paint.Style.STROKE);
    		backStrokePaint.setColor(0xff000000);
    		backStrokePaint.setAntiAlias(true);
    		backStrokePaint.setStrokeWidth(4);
    		
    		backStrokePaint2.setStyle(Paint.Style.STROKE);
    		backStrokePaint2.setColor(0xffffffff);
    		backStrokePaint2.setAntiAlias(true);
    		backStrokePaint2.setStrokeWidth(3);
        }

		/**
		 * Fills this overlay with data
		 * @param resorts The resorts to display
		 */
		void setResorts(final ArrayList<ResortInfo> resorts) {
			this.resorts = resorts;
		}

		/**
		 * Builds a box of height mainHeight and width textWidth whose bottom edge sits commentDy
		 * above the anchor point, with a pointed tail from the bottom edge down to the anchor. The
		 * path starts at the anchor, runs up-right to the tail's edge, around the box, and close()
		 * returns it to the anchor.
		 */
		private Path makeItemPath(final OverlayItem item) {
			final float mainTextHalfWidth = item.textWidth * 0.5f;
			new Path();
			final Path path = new Path();

			path.moveTo(item.x, item.y);
			path.lineTo(item.x + commentDx, item.y - commentDy);
			path.lineTo(item.x + mainTextHalfWidth, item.y - commentDy);
			path.lineTo(item.x + mainTextHalfWidth, item.y - commentDy - mainHeight);

			path.lineTo(item.x - mainTextHalfWidth, item.y - commentDy - mainHeight);
			path.lineTo(item.x - mainTextHalfWidth, item.y - commentDy);
			path.lineTo(item.x - commentDx, item.y - commentDy);

			path.close();
			return path;
		}

		private void drawItem(final OverlayItem item, final Canvas canvas) {
			final Path path = makeItemPath(item);

			// Layers are drawn back to front: blurred shadow, fill, a 4 px black outline, then a 3
			// px white line inside it.
			canvas.drawPath(path, backShadowPaint);
			backShadowPaint.setColor(getResources().getColor(R.color.titlebar));
			backShadowPaint.setStyle(Paint.Style.FILL);
			canvas.drawPath(path, backgroundPaint);
			canvas.drawPath(path, backStrokePaint);
			canvas.drawPath(path, backStrokePaint2);

			// The run-count bubble is drawn only for single-resort labels; a merged label has no
			// name, and getText makes the count its main text.
			if (item.mainText != null) {
				final float bubbleY = item.y - commentDy - mainHeight;
				final float bubbleLeftX = item.x + item.textWidth * 0.5f;
				final String bubbleText = Integer.toString(item.runCount);
				final float bubbleTextWidht = bubbleTextPaint.measureText(bubbleText);

				// Two circles joined by a rectangle form a pill centered on the box's top-right
				// corner, as wide as the count text plus one radius on each side.
				canvas.drawCircle(bubbleLeftX, bubbleY, bubbleR, bubbleBackgroundPaint);
				canvas.drawCircle(bubbleLeftX + bubbleTextWidht, bubbleY, bubbleR, bubbleBackgroundPaint);
				canvas.drawRect(bubbleLeftX, bubbleY - bubbleR, bubbleLeftX + bubbleTextWidht, bubbleY + bubbleR, bubbleBackgroundPaint);
				canvas.drawText(bubbleText, bubbleLeftX, bubbleY + 3 * density, bubbleTextPaint);
			}

			// The text baseline sits mainTextDy above the box bottom.
			canvas.drawText(item.getText(), item.x, item.y - commentDy - mainTextDy, mainTextPaint);
		}

		public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
			// Items are rebuilt on every non-shadow pass because screen positions change as the
			// map pans or zooms.
			if (!shadow) {
				ArrayList<OverlayItem> items = new ArrayList<OverlayItem> ();
				final Projection projection = mapView.getProjection();
				final Point pt = new Point();

				for (ResortInfo resort : resorts) {
					projection.toPixels(resort.geoPoint, pt);
					final OverlayItem item = new OverlayItem(resort.id, resort.name, resort.runCount, pt.x, pt.y);
					measureItem(item);
					final float w = item.textWidth + bubbleR * 4;
					final float h = mainHeight + bubbleR;
					// boundary rect with space before/after main text
					item.rect = new RectF((float)pt.x - 0.5f * w, (float)pt.y - h - commentDy - bubbleR,
							(float)pt.x + 0.5f * w, (float)pt.y);
					item.rect.offset(5 * density, 5 * density);
					items.add(item);
				}
				// Merging happens in screen space, so labels split apart again as the user zooms
				// in.
				items = mergeItems(items);
				
				for (OverlayItem item : items) {
					drawItem(item, canvas);
				}
				
				// Only the merged list is kept, so taps test the same boxes that were drawn.
				this.lastItems = items;
			}
        }

		private void measureItem(final OverlayItem item) {
			// Padding of (bubbleR + 8) * density is added to the text width to leave room on the
			// box for the bubble.
			item.textWidth = mainTextPaint.measureText(item.getText()) + (bubbleR + 8) * density;			
		}

		/**
		 * Each surviving item absorbs every later item whose box overlaps its own. Absorbed items
		 * are marked by a zero run count and dropped at the end. The merged item's position
		 * becomes a weighted average of the two, its box the union of both, and it loses its name
		 * and resort id.
		 */
		private ArrayList<OverlayItem> singleMergePass(final ArrayList<OverlayItem> items) {
			for (int i = 0; i < items.size(); ++i) {
				final OverlayItem itemI = items.get(i);
				if (itemI.runCount > 0) {
					for (int j = i + 1; j < items.size(); ++j) {
						final OverlayItem itemJ = items.get(j);
						if (itemJ.runCount > 0) {
							if (RectF.intersects(itemI.rect, itemJ.rect)) {
								final int weightSum = itemI.weight + itemJ.weight;
								itemI.mainText = null;
								// Weights count merged resorts; for example weight 2 at x=100
								// merged with weight 1 at x=130 gives (200 + 130) / 3 = 110.
								itemI.x = (itemI.x * itemI.weight + itemJ.x * itemJ.weight) / weightSum;
								itemI.y = (itemI.y * itemI.weight + itemJ.y * itemJ.weight) / weightSum;
								itemI.weight = weightSum;
								itemI.runCount += itemJ.runCount;
								itemI.rect.union(itemJ.rect);
								itemI.resortId = -1;

								itemJ.resortId = -1;
								itemJ.runCount = 0;
							}
						}
					}
				}
			}

			final ArrayList<OverlayItem> newItems = new ArrayList<OverlayItem> ();
			for (OverlayItem item : items) {
				if (item.runCount > 0) {
					// Survivors are measured again because a merged label now shows its run count,
					// which changes the text width.
					measureItem(item);
					newItems.add(item);
				}
			}
			return newItems;			
		}

		/**
		 * Passes repeat until one removes nothing, since an enlarged union box can now overlap
		 * items it missed earlier.
		 */
		private ArrayList<OverlayItem> mergeItems(ArrayList<OverlayItem> items) {
			while (true) {
				final int oldSize = items.size();
				items = singleMergePass(items);
				if (items.size() == oldSize) {
					return items;
				}
			} 
		}

		@Override
		public boolean onTap(final GeoPoint geoPt, final MapView mapView) {
			if (lastItems != null) {
				final Projection projection = mapView.getProjection();
				final Point pt = new Point();
				projection.toPixels(geoPt, pt);

				for (OverlayItem item : lastItems) {
					// Only labels still bound to one resort react to a tap; merged labels have
					// resortId -1 and start nothing.
					if (item.rect.contains(pt.x, pt.y) && item.resortId >= 0) {
						Intent intent = new Intent (TracksMapActivity.this, TrackActivityGroup.class);
						Tracking.prepareIntent(intent, TracksMapActivity.this);
	                    intent.putExtra("showMap", true);
	                    intent.putExtra("resortId", item.resortId);
	                    // The selected date range is passed on so the opened tracks are filtered
	                    // to the same dates as the map.
	                    intent.putExtra("startDate", dateRangeSlider.getStartDate());
	                    intent.putExtra("endDate", dateRangeSlider.getEndDate());
	                    startActivity(intent);
					}
				}
			}
			
			return super.onTap(geoPt, mapView);
		}		
	}

	/**
	 * One label on screen: weight is the number of resorts it stands for, x and y are the anchor
	 * pixel, and rect is the box used for merging and taps.
	 */
	static class OverlayItem {
		public int weight;
		public float x;
		public float y;
		public float textWidth;
		public RectF rect;
		int runCount;
		int resortId;
		public String mainText;
		
		public OverlayItem(final int resortId, final String mainText, final int runCount, final int x, final int y) {
			this.resortId = resortId;
			this.mainText = mainText;
			this.runCount = runCount;
			this.x = x;
			this.y = y;
			this.weight = 1;
		}

		String getText() {
            return (mainText != null) ? mainText : Integer.toString(runCount);
		}
	}
	
	/**
	 * Resort data copied from the data source, with its position already converted to a GeoPoint.
	 */
	static class ResortInfo {
		int id;
		String name;
        GeoPoint geoPoint;
        int runCount;
	}
}
