/*
 * Draws a pseudo-3D chart of an AggregatedRunData: each group becomes a slice at its own depth z,
 * with distance along x and altitude difference along y. Screen positions come from px/py for the
 * fixed grid and from pxsc/pysc for the scrollable slices. dataDidUpdate derives axis maxima and
 * marker spacing into the shared configuration, which onDraw then reads, so it must run after
 * aggregatedRunData changes and before the next draw. onDraw also rebuilds tapAreas, which
 * onSingleTapUp maps back to a group index for the listener. Vertical drags shift zDrawOffset to
 * move the slices along z when there are more than five groups.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import ch.melvevan.slopetrack.data.AggregatedRunData;
import ch.melvevan.slopetrack.util.Formatting;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that renders a graphical representation of an AggregatedRunData
 * (stats view).
 */
public class StatisticsView extends View implements
		GestureDetector.OnGestureListener {

	/**
	 * Receives the index in aggregatedRunData.groups of the slice the user tapped.
	 */
	public interface OnGroupSelectedListener {
		void groupSelected(int position);
	}
	
	/**
	 * Created in internalInit with this view as the listener; onTouchEvent hands it every event,
	 * so onDown, onScroll and onSingleTapUp below are its callbacks.
	 */
	GestureDetector gestureDetector;

	/**
	 * Holds constants set once in internalInit, values recomputed by dataDidUpdate and sizes
	 * recomputed by each onDraw; the projection helpers read it on every call, so changing any
	 * field here moves everything drawn.
	 */
	public class StatisticsViewConfiguration {
		/**
		 * Sizes in dp: they are multiplied by the display density when set on the paints, but
		 * fontSizeL is used unscaled as the pixel height of the label background.
		 */
		float fontSizeL, fontSizeM;

		/**
		 * After this is assigned, dataDidUpdate must be called so that nrOfSections and all axis
		 * maxima follow the new data.
		 */
		public AggregatedRunData aggregatedRunData;

		/**
		 * Stays 0 until data with groups has been seen.
		 */
		int nrOfSections;
		
		/**
		 * Number of entries along z.
		 */
		int zDepth;
		
		/*
		 * Sizes for axes.
		 * Note "m" for short, e.g. 1m.
		 */
		float maxKm, kmMajorMarkerSize, kmMinorMarkerSize;
		/**
		 * Altitude axis maximum in metres, rounded up to a multiple of 100.
		 */
		float maxHm, hmMajorMarkerSize, hmMinorMarkerSize;
		/**
		 * Duration axis maximum in milliseconds, always a whole number of hours.
		 */
		long maxDuration;
		float durationMajorMarkerSize;
		/**
		 * Speed values here are km/h, converted from the m/s values in the data.
		 */
		float maxAverageSpeedKmH, averageSpeedMajorMarkerSizeKmH;
		/**
		 * Kept a multiple of numberOfMajorMarkersX so each major x tick gets a whole number of
		 * runs.
		 */
		int maxRuns, numberOfRunsMajorMarkerSize;
		
		/**
		 * Pixel length by which each slice's floor tick extends past graphWidth before its
		 * distance label.
		 */
		float markerLength;
		/**
		 * Distance of lables from the respective axis.
		 */
		float markerDistance;
		/**
		 * Pixel length of x side of graph.
		 */
		float graphWidth;
		/**
		 * Pixel length of y side of graph.
		 */
		float graphHeight;

		/**
		 * Offset of start coordinate from pixel coordinate origin.
		 */
		float offsetX, offsetY;

		/*
		 * Pixel distance per axis unit.
		 */
		float xZScale, yZScale, zScale;
		
		/*
		 * Overlap of the different graphs. Negative values mean that they overlap.
		 */
		float graphOverlap;
		
		/** Offset to shift all 3D entries in z direction */
		float zDrawOffset, zDrawOffsetOnTouchDown, zScaleOnTouchDown;

		/**
		 * The number of major markers (longer lines for labels) on the x axis.
		 */
		int numberOfMajorMarkersX;
		/**
		 * The number of major markers (longer lines for labels) on the y axis.
		 */
		int numberOfMajorMarkersY;

		/** True if additional information such as the km/h graph should be shown. */
		boolean showDetails;
	}

	/**
	 * Public, so callers set aggregatedRunData and showDetails directly before calling
	 * dataDidUpdate and invalidating.
	 */
	public StatisticsViewConfiguration configuration;
	/**
	 * One rectangle per group, appended by onDraw from the last group to the first, with empty
	 * rectangles for culled slices, so entry k belongs to group size - 1 - k.
	 */
	List<RectF> tapAreas;

	/**
	 * May stay null; taps are then still consumed but not reported.
	 */
	public OnGroupSelectedListener onGroupSelectedListener;

	/**
	 * All three constructors end in internalInit, so every instance has a detector, an empty
	 * tapAreas list and default axes.
	 */
	public StatisticsView(Context context) {
		super(context);
		internalInit();
	}

	public StatisticsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		internalInit();
	}

	public StatisticsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		internalInit();
	}

	/**
	 * Sets layout defaults; dp values are multiplied by the density, while offsetX is raw pixels
	 * and offsetY is overwritten by every onDraw.
	 */
	private void internalInit() {
		gestureDetector = new GestureDetector(getContext(), this);

		tapAreas = new ArrayList<RectF>();
		final float scale = getContext().getResources().getDisplayMetrics().density;

		configuration = new StatisticsViewConfiguration();
		configuration.nrOfSections = 0;
		configuration.fontSizeL = 12;
		configuration.fontSizeM = 10;

		configuration.markerDistance = 10 * scale;
		// Raw pixels, not density-scaled: 102 px from the left edge to the chart origin.
		configuration.offsetX = 60 + 42;
		configuration.offsetY = 320;

		// One unit of z moves a point 30 dp right and 40 dp up, which gives the oblique depth
		// axis.
		configuration.xZScale = 30 * scale;
		configuration.yZScale = 40 * scale;
		configuration.zDrawOffset = 0;
		// Multiplies slice spacing in the pxsc/pysc helpers only; the grid drawn with px/py
		// ignores it.
		configuration.zScale = 1.0f;
		
		configuration.markerLength = 8 * scale;
		
		// Let graphs overlap.
		configuration.graphOverlap = - 0.25f * scale;

		// These counts divide the axis maxima in dataDidUpdate, so they must be set before that
		// call.
		configuration.numberOfMajorMarkersX= 3;
		configuration.numberOfMajorMarkersY = 2;
		
		configuration.showDetails = false;
		
		// With no data yet this fills the default maxima (10 km, 1000 m, 1 h, 40 km/h, 3 runs), so
		// onDraw works before any data arrives.
		dataDidUpdate();

	}

	/**
	 * Derives depth, axis maxima and marker spacing from the current data; with null data it uses
	 * fixed defaults.
	 */
	public void dataDidUpdate() {
		if (configuration.aggregatedRunData != null) {
			configuration.nrOfSections = configuration.aggregatedRunData.groups.size();
		}
		// At least 4 so the grid keeps some depth with few groups: 2 groups give 4, 7 groups give
		// 7.
		configuration.zDepth = Math.max(4, configuration.nrOfSections);
		
		// Rounds the longest section up to whole km, at least 1: 7.3 gives 8, so major markers are
		// 8/3 ≈ 2.67 apart and minor ones ≈ 0.67.
		configuration.maxKm = configuration.aggregatedRunData == null ? 10
			: (float)Math.max(Math.ceil(configuration.aggregatedRunData.maxSectionDistance / 1) * 1, 1);
		configuration.kmMajorMarkerSize = configuration.maxKm / configuration.numberOfMajorMarkersX;
		configuration.kmMinorMarkerSize = configuration.kmMajorMarkerSize / 4;
	
		// Rounds up to 100 m, at least 100: 1234 gives 1300, major spacing 650 and minor 325.
		configuration.maxHm = configuration.aggregatedRunData == null ? 1000
			: (float)Math.max(Math.ceil(configuration.aggregatedRunData.maxSectionAltitudeDifference / 100) * 100, 100);
		configuration.hmMajorMarkerSize = configuration.maxHm / configuration.numberOfMajorMarkersY;
		configuration.hmMinorMarkerSize = configuration.hmMajorMarkerSize / 2;
		
		// Rounds the longest duration up to whole hours, at least one: 2.5 h gives 3 h =
		// 10,800,000 ms, so majors are 3,600,000 ms apart.
		configuration.maxDuration = configuration.aggregatedRunData == null ? 60L * 60L * 1000L
			: (long)Math.max(Math.ceil(configuration.aggregatedRunData.maxSectionDuration / (1000.0 * 60.0 * 60.0)) * 1000 * 60 * 60, 1000 * 60 * 60);
		configuration.durationMajorMarkerSize = (float)configuration.maxDuration / configuration.numberOfMajorMarkersX;
		
		// Converts m/s to km/h and rounds up to tens: 12 m/s is 43.2 km/h, giving 50 and a major
		// spacing of 25. The floor of 6 only applies when the maximum speed is not positive.
		configuration.maxAverageSpeedKmH = configuration.aggregatedRunData == null ? 40
			: (float)Math.max(Math.ceil(configuration.aggregatedRunData.maxSectionAverageSpeedExcludingStops * 3.6 / 10.0) * 10.0, 6);
		configuration.averageSpeedMajorMarkerSizeKmH = configuration.maxAverageSpeedKmH / configuration.numberOfMajorMarkersY;
		
		// Rounds up to a multiple of 3: 7 runs give ceil(2.33) * 3 = 9, with 3 runs per major
		// marker.
		configuration.maxRuns = configuration.aggregatedRunData == null ? 3
			: (int)Math.max(Math.ceil((float)configuration.aggregatedRunData.maxSectionRuns / configuration.numberOfMajorMarkersX) * configuration.numberOfMajorMarkersX, 1);
		configuration.numberOfRunsMajorMarkerSize = (int)((float)configuration.maxRuns / configuration.numberOfMajorMarkersX);
	}

	/**
	 * Paints in order background, the two coordinate planes, unit labels, distance grid, altitude
	 * grid, per-slice ticks and labels, then slice shapes back to front so nearer slices cover
	 * deeper ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		float scale = getContext().getResources().getDisplayMetrics().density;

		/*
		 * Maximize width.
		 * Set size of graph, centered in buttom left corner.
		 */
		float legendSize = 200 * scale;
		// Leaves 200 dp on the right for the legend; for example a width of 1080 px at density 3
		// gives 1080 - 102 - 600 = 378 px, and a height of about 73.9 px.
		configuration.graphWidth = getWidth() -
				configuration.offsetX -
				legendSize;
		configuration.graphHeight = (float)((int)configuration.graphWidth / 5.118);
		// Puts the floor baseline at 83% of the view height.
		configuration.offsetY = (int)(getHeight() * 0.83);
		
		// Cleared because the slice loop below appends a fresh rectangle per group on every draw.
		tapAreas.clear();

		Paint paint;

		/* Paint for all small things like labels. */
		Paint smallTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		smallTextPaint.setTypeface(StyleManager.getNormTypeface(getResources()));
		// Converts the dp size to pixels, rounding to the nearest whole pixel.
		smallTextPaint
				.setTextSize((int) (configuration.fontSizeM * scale + 0.5f));
		
		/*
		 * Bold paint for text that is in addition to small text.
		 */
		Paint additionalTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		additionalTextPaint.setTypeface(StyleManager.getBoldTypeface(getResources()));
		additionalTextPaint
				.setTextSize((int) (configuration.fontSizeM * scale + 0.5f));

		/*
		 * First, draw all required coordinate grids.
		 */
		
		paint = new Paint();
		paint.setColor(getResources().getColor(R.color.stats_background));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		
		paint = new Paint();
		Paint smallPaint = new Paint();
		Path path;
		
		/*
		 * Draw coordinate backgrounds.
		 */

		/*
		 * Draw the left coordinate system.
		 */
		path = new Path();
		// Vertical wall at x = 0, spanning y from 0 to graphHeight and z from graphOverlap to
		// zDepth.
		path.moveTo (px(0, configuration.graphOverlap), py(0, configuration.graphOverlap));
		path.lineTo (px(0, configuration.zDepth), py(0, configuration.zDepth));
		path.lineTo (px(0, configuration.zDepth), py(configuration.graphHeight, configuration.zDepth));
		path.lineTo (px(0, configuration.graphOverlap), py(configuration.graphHeight, configuration.graphOverlap));
		path.close();
		
		paint.setColor(getResources().getColor(R.color.stats_graph_left_background));
		canvas.drawPath(path, paint);
		
		/*
		 * Draw the right coordinate system.
		 */
		path = new Path();
		// Floor plane at y = 0, spanning x from 0 to graphWidth over the same z range.
		path.moveTo (px(0, configuration.graphOverlap), py(0, configuration.graphOverlap));
		path.lineTo (px(configuration.graphWidth, configuration.graphOverlap), py(0, configuration.graphOverlap));
		path.lineTo (px(configuration.graphWidth, configuration.zDepth), py(0, configuration.zDepth));
		path.lineTo (px(0, configuration.zDepth), py(0, configuration.zDepth));
		path.close();
		
		paint.setColor(getResources().getColor(R.color.stats_graph_right_background));
		canvas.drawPath(path, paint);
		
		/*
		 * Now draw all required coordinate lines.
		 */
		
		float hmOffset, kmOffset;
		// Shifts the rotated unit labels further along the axis when the speed unit is also shown.
		if (configuration.showDetails) {
			hmOffset = 30;
			kmOffset = 30;
		} else {
			hmOffset = 20;
			kmOffset = 20;
		}
		/*
		 * Altitude unit indicator.
		 */
		float unitValue = 0.0f;
		float unitValuePixel = unitValue / configuration.maxHm * configuration.graphHeight;
		// Length of the long y-axis ticks; the unit labels sit just outside it.
		float largeMarkerSize = 16 + 2 * configuration.markerDistance;
		// z = -0.375 places labels slightly in front of the grid's front edge, where the grid
		// lines start.
		float mX = px (- largeMarkerSize - (configuration.markerDistance + 2), -0.375f);
		float mY = py (unitValuePixel, -0.375f) + kmOffset;
		
		if (configuration.showDetails) {
			canvas.save();
			// Rotating about the anchor makes the text read upward along the wall; save and
			// restore keep the rotation from affecting later drawing.
			canvas.rotate(-90, mX, mY);
			smallTextPaint.setColor(Color.BLACK);
			canvas.drawText(
					getResources().getString(R.string.kmh_axis_unit),
					mX, mY,
					smallTextPaint);
			canvas.restore();
		}
		
		mX = px (- largeMarkerSize - 2, -0.375f);
		mY = py (unitValuePixel, -0.375f) + hmOffset;
		
		canvas.save();
		canvas.rotate(-90, mX, mY);
		smallTextPaint.setColor(Color.WHITE);
		canvas.drawText(
				getResources().getString(R.string.hm_axis_unit),
				mX, mY,
				smallTextPaint);
		canvas.restore();
		
		/*
		 * Lable unit indicator.
		 */
		String kmText = getResources().getString(R.string.km_axis_unit);
		String numberOfRunsText = getResources().getString(R.string.Abfahrten_axis_unit);
		String durationText = getResources().getString(R.string.duration_axis_unit);
		
		float tw;
		
		// tw is the width of the widest legend row plus 10 px, and every row starts at getWidth()
		// - tw so the rows line up on the left.
		if (configuration.showDetails) {
			if (configuration.aggregatedRunData == null || configuration.aggregatedRunData.type != AggregatedRunData.GroupType.RUN) {
				tw = smallTextPaint.measureText(numberOfRunsText) +
						5 +
						additionalTextPaint.measureText(durationText) +
						10;
			} else {
				tw = additionalTextPaint.measureText(durationText) +
						10;
			}
		} else {
			tw = smallTextPaint.measureText(kmText) +
					10;
		}
		smallTextPaint.setColor(Color.WHITE);
		canvas.drawText(
				kmText,
				getWidth() - tw,
				py (- configuration.markerDistance, -0.4f),
				smallTextPaint);
		
		// The second legend row shows the run count in its colour and then the bold duration, 5 px
		// apart; for RUN data only the duration is shown.
		if (configuration.showDetails) {
			smallTextPaint.setColor(getResources().getColor(R.color.stats_graph_nr_of_runs));
			if (configuration.aggregatedRunData == null || configuration.aggregatedRunData.type != AggregatedRunData.GroupType.RUN) {
				canvas.drawText(
						numberOfRunsText,
						getWidth() - tw,
						py (- 2 * configuration.markerDistance, -0.4f),
						smallTextPaint);
				canvas.drawText(
						durationText,
						getWidth() - tw + smallTextPaint.measureText(numberOfRunsText) + 5,
						py (- 2 * configuration.markerDistance, -0.4f),
						additionalTextPaint);
			} else {
				canvas.drawText(
						durationText,
						getWidth() - tw,
						py (- 2 * configuration.markerDistance, -0.4f),
						additionalTextPaint);
			}
		}		
		
		/*
		 * Draw the distance grids and units.
		 */
		float x;
		float y;

		int dx = 0;
		int dy = 0;
		
		float w;
		
		// Steps by the minor spacing (maxKm / 12); the +0.01 tolerance lets accumulated float
		// error still reach maxKm. dx makes every fourth line major: it resets to 3 on a major
		// line and counts down on minors, so with maxKm 8 labels appear at 0, 2.67, 5.33 and 8.
		for (float d = 0.0f; d <= configuration.maxKm + 0.01; d += configuration.kmMinorMarkerSize) {

			x = d / configuration.maxKm * configuration.graphWidth;
			
			if (dx == 0) {
				dx = 3;

				/* Label line on x axis. */
				String smallText = String.format("%1.1f", d);
				w = smallTextPaint.measureText(smallText);
				// Centres the label on its grid line, rounded to a whole pixel.
				float x2 = Math.round(x - w / 2);
				
				smallTextPaint.setColor(Color.WHITE);
				canvas.drawText(
						smallText,
						px(x2, -0.4f),
						py(-configuration.markerDistance, -0.4f),
						smallTextPaint);
				
				// Under each km label, shows the run count and duration that the same major tick
				// stands for on the details axes; dy counts major ticks drawn so far.
				if (configuration.showDetails) {
					float h1 = 4;
					float y1 = 2 * configuration.markerDistance;
					float x3 = -h1;
					
					int i = dy * configuration.numberOfRunsMajorMarkerSize;
					String smallText1 = String.format("%d", i);
					
					// The value is in milliseconds, since durationMajorMarkerSize is a share of
					// maxDuration.
					long totalHours = (long)(dy * configuration.durationMajorMarkerSize);
					String smallText2 = Formatting.formatTime(totalHours);
					float w1 = smallTextPaint.measureText(smallText1);
					float w2 = additionalTextPaint.measureText(smallText2);
					w1 = Math.round(w1);
					w2 = Math.round(w2);
					
					// Centres either the duration alone or the run count, a 4 px gap and the
					// duration together.
					if (configuration.aggregatedRunData == null || configuration.aggregatedRunData.type == AggregatedRunData.GroupType.RUN) {
						x2 = Math.round(x - w2 / 2.0);
					} else {
						x2 = Math.round(x - (w1 + w2 + h1) / 2.0);
					}
					
					if (configuration.aggregatedRunData == null || configuration.aggregatedRunData.type == AggregatedRunData.GroupType.RUN) {
						;
					} else {
						smallTextPaint.setColor(getResources().getColor(R.color.stats_graph_nr_of_runs));
						canvas.drawText(
								smallText1,
								px(x2, -0.4f),
								py(-y1, -0.4f),
								smallTextPaint);
						// With a run count present, the duration starts at x2 + w1 + 4; otherwise
						// x3 stays -4 and cancels the gap, so it starts at x2.
						x3 = w1;
					}
					
					additionalTextPaint.setColor(Color.BLACK);
					canvas.drawText(
							smallText2,
							px(x2 + x3 + h1, -0.4f),
							py(-y1, -0.4f),
							additionalTextPaint);
				}
				
				dy ++;
				
				paint.setColor(getResources().getColor(R.color.stats_graph_major_lines));
			} else {
				paint.setColor(getResources().getColor(R.color.stats_graph_minor_lines));
				dx --;
			}

			// Each distance line runs along z on the floor, from the front edge to zDepth, with
			// fixed px/py so it does not scroll.
			canvas.drawLine(
					px(x, -0.375f), py(0, -0.375f), px(x, configuration.zDepth),
					py(0, configuration.zDepth), paint);
		}
		
		/*
		 * Draw the altitude grids and units.
		 */
		dx = 1;
		dy = 2;
		boolean big = false;
		
		for (float d = 0.0f; d <= configuration.maxHm + 0.01; d += configuration.hmMinorMarkerSize) {

			y = d / configuration.maxHm * configuration.graphHeight;
			
			if (dy == 0 && d > 0) {
				dy = 1;
				big = ! big;

				/* Label line on y axis, alternating between long and short lines. */
				w = y;
				float h = largeMarkerSize;
				if (! big) {
					// Short ticks are 6 px plus markerDistance long.
					h = 6 + configuration.markerDistance;
				}
				canvas.save();
				canvas.rotate(-90, px(- h - 2, -0.375f), py(w, -0.375f));
				String smallText = String.format("%1.0f", d);

				smallTextPaint.setColor(Color.WHITE);
				canvas.drawText(
						smallText,
						px(- h - 2, -0.375f), py(w, -0.375f),
						smallTextPaint);
				canvas.restore();
				
				if (configuration.showDetails) {
					canvas.save();
					// The speed label sits one markerDistance further out than the altitude label
					// for the same tick.
					canvas.rotate(-90, px(- h - (configuration.markerDistance + 2), -0.375f), py(w, -0.375f));
					
					float d2 = dx * configuration.averageSpeedMajorMarkerSizeKmH;
					smallText = String.format("%1.0f", d2);
					smallTextPaint.setColor(Color.BLACK);
					canvas.drawText(
							smallText,
							px(- h - (configuration.markerDistance + 2), -0.375f), py(w, -0.375f),
							smallTextPaint);
					canvas.restore();
				}
				
				dx ++;
				
				paint.setColor(getResources().getColor(R.color.stats_graph_major_lines));
				// Major ticks stick out to the left of the wall by h.
				canvas.drawLine(
						px(- h, -0.375f), py(y, -0.375f), px(0, -0.375f),
						py(y, -0.375f), paint);
			} else {
				paint.setColor(getResources().getColor(R.color.stats_graph_minor_lines));
				dy --;
			}

			// Each altitude line runs along z on the wall at x = 0.
			canvas.drawLine(
					px(0, -0.375f), py(y, -0.375f), px(0, configuration.zDepth),
					py(y, configuration.zDepth), paint);
		}
		
		/*
		 * Paint for the section marker lines.
		 */
		smallPaint.setColor(Color.BLACK);
		
		/*
		 * Draw the statistics for each section.
		 */
		float cutOff;
		float cutOffBack;
		// Without data only the empty grid is drawn.
		if (configuration.aggregatedRunData != null) {
			
			// Slices whose baseline falls in front of cutOff (a larger pixel y) or behind the back
			// edge are skipped; in details mode the front limit is just in front of z = 0,
			// otherwise it is the front edge of the backgrounds.
			if (configuration.showDetails) {
				cutOff = py(0, -0.001f);
			} else {
				cutOff = py(0, configuration.graphOverlap);
			}
			cutOffBack = py(0, configuration.zDepth);
			
			for (int i = 0; i < configuration.aggregatedRunData.groups.size(); i ++) {
				// Uses pysc, so the scroll offset counts: with zDrawOffset -2, group 2 sits at z =
				// 0.
				float tz = pysc(0, i);
				
				if (tz > cutOff || tz < cutOffBack) {
					continue;
				}
				
				AggregatedRunData group = configuration.aggregatedRunData.groups.get(i);
				
				/*
				 * Distance unit indicator.
				 */
				canvas.drawLine(
						pxsc(0, i), pysc(0, i),
						pxsc (configuration.graphWidth + configuration.markerLength, i), pysc(0, i), smallPaint);
				
				String smallText = String.format("%1.2f", group.distance);
				smallTextPaint.setColor(Color.WHITE);
				canvas.drawText(
						smallText,
						pxsc (configuration.graphWidth + configuration.markerLength + 4, i), pysc (0, i),
						smallTextPaint);
				
				if (configuration.showDetails) {
					// The detail line sits one markerDistance below the distance label.
					PointF p = new PointF(
							pxsc (configuration.graphWidth + configuration.markerLength + 4, i),
							pysc(-configuration.markerDistance, i)
							);
					// -5 cancels the 5 px gap when no run count is drawn, so the duration starts
					// at p.x.
					float h2 = -5;
					if (configuration.aggregatedRunData.type != AggregatedRunData.GroupType.RUN) {
						smallText = String.format("%d", group.numberOfRuns);
						smallTextPaint.setColor(getResources().getColor(R.color.stats_graph_nr_of_runs));
						canvas.drawText(
								smallText,
								p.x, p.y,
								smallTextPaint);
						h2 = smallTextPaint.measureText(smallText);
					}
	
					smallText = Formatting.formatTime(group.duration);
					additionalTextPaint.setColor(Color.BLACK);
					canvas.drawText(
							smallText,
							p.x + h2 + 5, p.y,
							additionalTextPaint);
				}

				/*
				 * Altitude unit indicator.
				 */
				canvas.drawLine(
						pxsc(0, i), pysc(0, i),
						pxsc (0, i), pysc(configuration.graphHeight + configuration.markerLength, i), smallPaint);
				
				// Rotated altitude difference label above the slice's vertical tick.
				smallText = String.format("%1.0f", group.altitudeDifference);
				canvas.save();
				canvas.rotate(-90, pxsc (0, i), pysc(configuration.graphHeight + configuration.markerDistance, i));
				smallTextPaint.setColor(Color.WHITE);
				canvas.drawText(
						smallText,
						pxsc (0, i), pysc(configuration.graphHeight + configuration.markerDistance, i),
						smallTextPaint);
				canvas.restore();
				
				if (configuration.showDetails) {
					// Converts m/s to km/h for the label.
					smallText = String.format("%1.0f", group.averageSpeedExcludingStops * 3.6);
					canvas.save();
					canvas.rotate(-90, pxsc (-configuration.markerDistance, i), pysc(configuration.graphHeight + configuration.markerDistance, i));
					smallTextPaint.setColor(Color.BLACK);
					canvas.drawText(
							smallText,
							pxsc (-configuration.markerDistance, i), pysc(configuration.graphHeight + configuration.markerDistance, i),
							smallTextPaint);
					canvas.restore();
				}
			}
			
			/*
			 * Plot altitude profile lines (draw behind)
			 */
			for (int i = configuration.aggregatedRunData.groups.size() - 1; i >= 0; i --) {
				float tz = pysc(0, i);
				
				if (tz > cutOff || tz < cutOffBack) {
					// An empty area keeps each group's place in the list for onSingleTapUp.
					tapAreas.add(new RectF());
					continue;
				}
				
				AggregatedRunData group = configuration.aggregatedRunData.groups.get(i);
				
				float h = group.altitudeDifference;
				float d = group.distance;
				
				// Height and width of the slice scaled to the axis maxima.
				y = h / configuration.maxHm * configuration.graphHeight;
				x = d / configuration.maxKm * configuration.graphWidth;
				
				path = new Path();
				// The shape starts at the slice's top-left corner (0, y).
				path.setLastPoint (pxsc (0, i), pysc(y, i));

				float mPixX, mPixY, mH, mD;
					
				// Sentinel far to the left so the first profile point always passes the one-pixel
				// test.
				float oldMPixX = -999999;
				// Only RUN groups get an altitude profile; other groups become the triangle (0,
				// y), (x, 0), (0, 0).
				if (configuration.aggregatedRunData.type == AggregatedRunData.GroupType.RUN) {
					// Profile heights are measured from the run's lowest point, so the profile's
					// base sits on the floor.
					float minAltitude = group.runData.getMinHeight();
					
					float scaleSmoothness = 1;
					float maxPlotPoints = scaleSmoothness * 100;
					
					float[] altitudeValues = group.runData.getAltitudeYValues();
					float[] distanceValues = group.runData.getDistanceYValues();
					
					// Stride that keeps about 100 points: 1050 samples give a stride of 10 and 105
					// points, and fewer than 200 samples give a stride of 1.
					int dm = (int)Math.max(altitudeValues.length / maxPlotPoints, 1);
					// distanceValues must have at least as many entries as altitudeValues.
					for (int j = 0; j < altitudeValues.length; j += dm) {
						mH = altitudeValues[j] - minAltitude;
						mPixY = mH / configuration.maxHm * configuration.graphHeight;
						
						mD = distanceValues[j];
						
						mPixX = mD / configuration.maxKm * configuration.graphWidth;
						
						// Skip points closer than one pixel to the previous one.
						if (mPixX - oldMPixX >= (1.0)) {
							path.lineTo (pxsc (mPixX, i), pysc(mPixY, i));
							oldMPixX = mPixX;
						}
					}
				}
				
				path.lineTo (pxsc (x, i), pysc(0, i));
				path.lineTo (pxsc (0, i), pysc(0, i));
				path.close();
				
				// Bounding box from top-left (0, y) to bottom-right (x, 0) in screen coordinates,
				// used for hit testing.
				RectF r = new RectF(
						pxsc (0, i),
						pysc(y, i),
						pxsc (x, i),
						pysc(0, i));
				tapAreas.add(r);
				paint.setColor(Color.WHITE);
				canvas.drawPath(path, paint);
				
				/*
				 * Draw the section label.
				 */
				String ms1 = group.label;
				float ld = smallTextPaint.measureText(ms1);
				paint.setColor(getResources().getColor(R.color.stats_graph_label_background));
				
				// Label background: text width plus 2 px wide and fontSizeL plus 2 px tall,
				// starting 17 px above the slice base; the text baseline sits 4 px above it.
				Rect r2 = new Rect(
						(int)pxsc (3, i),
						(int)pysc(17, i),
						(int)(pxsc (3, i) + ld + 2),
						(int)(pysc(17, i) + configuration.fontSizeL + 2)
						);
				canvas.drawRect(r2, paint);
				
				smallTextPaint.setColor(Color.BLACK);
				canvas.drawText(
						ms1,
						pxsc (4, i),
						pysc(4, i),
						smallTextPaint);
				
				if (configuration.showDetails) {
					/*
					 * Plot duration
					 */
					
					x = (float)group.duration / configuration.maxDuration * configuration.graphWidth;
					
					path = new Path();
					paint.setColor(Color.BLACK);
					path.moveTo (pxsc (0, i), pysc(0, i));
					path.lineTo (pxsc (x, i), pysc(0, i));
					path.lineTo (pxsc2(x, i, configuration.graphOverlap), pysc2(0, i, configuration.graphOverlap));
					path.lineTo (pxsc2(0, i, configuration.graphOverlap), pysc2(0, i, configuration.graphOverlap));
					path.close();
					
					canvas.drawPath(path, paint);
					
					/*
					 * Plot average speed
					 */
					
					y = (float)(group.averageSpeedExcludingStops * 3.6) / configuration.maxAverageSpeedKmH * configuration.graphHeight;
					
					path = new Path();
					paint.setColor(Color.BLACK);
					path.moveTo (pxsc (0, i), pysc(0, i));
					path.lineTo (pxsc (0, i), pysc(y, i));
					path.lineTo (pxsc2(0, i, configuration.graphOverlap), pysc2(y, i, configuration.graphOverlap));
					path.lineTo (pxsc2(0, i, configuration.graphOverlap), pysc2(0, i, configuration.graphOverlap));
					path.close();
					
					canvas.drawPath(path, paint);
					
					if (configuration.aggregatedRunData.type != AggregatedRunData.GroupType.RUN) {
						
						/*
						 * Plot number of runs
						 */
						x = (float)group.numberOfRuns / configuration.maxRuns * configuration.graphWidth;
						
						path = new Path();
						paint.setColor(getResources().getColor(R.color.stats_graph_nr_of_runs));
						path.moveTo (pxsc (0, i), pysc(0, i));
						path.lineTo (pxsc (x, i), pysc(0, i));
						path.lineTo (pxsc2(x, i, 0.5f * configuration.graphOverlap), pysc2(0, i, 0.5f * configuration.graphOverlap));
						path.lineTo (pxsc2(0, i, 0.5f * configuration.graphOverlap), pysc2(0, i, 0.5f * configuration.graphOverlap));
						path.close();
						
						canvas.drawPath(path, paint);
					}
				}
			}
		}
	}
	
	/**
	 * Fixed grid projection: z shifts x by xZScale per unit; at density 2, z = 1 adds 60 px to x
	 * plus the 102 px offset.
	 */
	public float px(float x, float z) {
		return x + configuration.xZScale * z + configuration.offsetX;
	}

	/**
	 * Same idea as px, with y also lifted by yZScale per unit of z.
	 */
	public float py(float y, float z) {
		// We subtract here because the y axis is inverted (higher value = smaller y pixel value)
		float r = -y - configuration.yZScale * z + configuration.offsetY;
		return r;
	}

	/**
	 * Slice projection: the scroll offset is added to z and the sum is scaled by zScale, so with
	 * zDrawOffset -2, z = 3 lands where z = 1 would.
	 */
	public float pxsc(float x, float z) {
		return x + (configuration.zDrawOffset + z) * configuration.xZScale * configuration.zScale + configuration.offsetX;
	}

	public float pysc(float y, float z) {
		// We subtract here because the y axis is inverted (higher value = smaller y pixel value)
		float r = -y - (configuration.zDrawOffset + z) * configuration.yZScale * configuration.zScale + configuration.offsetY;
		return r;
	}
	
	/**
	 * Like pxsc, plus an extra depth co that zScale does not affect; the bars use it for their
	 * thickness.
	 */
	public float pxsc2(float x, float z, float co) {
		return x + (configuration.zDrawOffset + z) * configuration.xZScale * configuration.zScale +
				co * configuration.xZScale + configuration.offsetX;
	}

	public float pysc2(float y, float z, float co) {
		// We subtract here because the y axis is inverted (higher value = smaller y pixel value)
		float r = -y - (configuration.zDrawOffset + z) * configuration.yZScale * configuration.zScale -
				co * configuration.yZScale + configuration.offsetY;
		return r;
	}
	
	/**
	 * The detector's result is returned directly, so the value onDown gives decides whether the
	 * view keeps getting the gesture's later events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pass all touch events to the gesture detector.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Records the offset at gesture start, since onScroll works from the total displacement e2 -
	 * e1 rather than step by step; returning true is needed to receive the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		configuration.zDrawOffsetOnTouchDown = configuration.zDrawOffset;
		
        return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Scrolls slices along z by vertical drag, only when more than five groups exist.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		int groupCount = 0;
		if (configuration.aggregatedRunData != null && configuration.aggregatedRunData.groups != null) {
			groupCount = configuration.aggregatedRunData.groups.size();
		}
		
		// Vertical displacement since the gesture began, despite the variable name.
		float dx = e2.getY() - e1.getY();
		if (groupCount > 5) {
			float scale = getContext().getResources().getDisplayMetrics().density;
			
			// Clamps to [5 - groupCount, 0]: with 8 groups, at most 3 slices can move past the
			// front. At density 2, 30 px of drag moves one unit, so dragging 90 px down gives an
			// offset of -3.
			float v = (float)(5 - groupCount);
			float g = 0;
			
			float delta = dx;
			float scaleIndicator = 60;
			float newZDrawOffset = configuration.zDrawOffsetOnTouchDown - delta / (scaleIndicator / scale);
			newZDrawOffset = Math.min(Math.max(newZDrawOffset, v), g);
			
			configuration.zDrawOffset = newZDrawOffset;
		}
		
		// Redraws on every scroll event, even when the offset was not changed.
		invalidate();
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * The first rectangle containing the tap wins, which among overlapping slices is the deepest;
	 * entry i maps back to group size - 1 - i. Empty rectangles for culled slices never match, and
	 * before the first draw the list is empty.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		// Check to which rectangle that was touched.
		for (int i = 0; i < tapAreas.size(); i ++) {
			RectF r = tapAreas.get(i);
			if (r.contains(e.getX(), e.getY())) {
				if (onGroupSelectedListener != null) {
					onGroupSelectedListener.groupSelected(tapAreas.size() - i - 1);
				}
				return true;
			}
		}
		
		return false;
	}

}
