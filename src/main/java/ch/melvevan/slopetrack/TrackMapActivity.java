/*
 * Displays a set of recorded runs as lines on a satellite map and marks the points where safety
 * tips apply. showTrack is the entry point. For each run start time it loads the run's end time,
 * speed series and locations from the injected data source. It derives tip positions from the
 * speed series resampled to 300 samples, then hands the point arrays and SecurityTips to a single
 * TracksOverlay and centres and zooms the map on the padded bounding box. The overlay draws every
 * run, highlights the selected one with hint icons on top, and turns taps on those icons into tip
 * dialogs.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ch.melvevan.slopetrack.activitygroup.TrackActivityGroup;
import ch.melvevan.slopetrack.activitygroup.TracksActivityGroup;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.util.RunData;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.google.inject.Inject;

import java.util.List;

import roboguice.inject.InjectView;

public class TrackMapActivity extends BaseMapActivity implements TrackBaseActivity {
	
	/**
	 * Map layer holding one GeoPoint array and one SecurityTips per run, kept in parallel by
	 * index; selectedTrack picks the run that is highlighted and carries icons.
	 */
	public static class TracksOverlay extends Overlay {
		GeoPoint tracks[][];
		SecurityTips sTips[];
		int selectedTrack;
		Paint normalPaint;
		Paint normalShadowPaint;
		Paint selectedPaint;
		Paint selectedShadowPaint;
		
		/**
		 * Replaces only the point arrays, so callers must also set sTips to keep both arrays the
		 * same length and order.
		 */
		void setTracks(GeoPoint[][] tracks) {
			this.tracks = tracks;
		}
	
		@Override
		public boolean onTap(GeoPoint geoPt, MapView mapView){
			Point pt = new Point();
			Bitmap bmp = BitmapFactory.decodeResource(SlopeTrackActivity.getInstance().getResources(), R.drawable.hint);
			Projection proj = mapView.getProjection();
			
			Point pt1 = new Point();
			proj.toPixels(geoPt, pt1);
			
			// Walks the selected run's points from index 1, as drawTrack does, and tests the tap
			// against the icon rectangle at each point whose index appears in locIndexs; the
			// position k of the match picks the Tip, so a tap covering several icons opens one
			// dialog per hit.
			for(int j=1; j<tracks[selectedTrack].length; j++) {
				proj.toPixels(tracks[selectedTrack][j], pt);				
				for(int k=0; k<sTips[selectedTrack].locIndexs.length; k++) {
					if(sTips[selectedTrack].locIndexs[k] == j) {
						// the icon is drawn centred vertically on the point
						if(pt1.x > pt.x && pt1.x < pt.x+bmp.getWidth() && pt1.y > pt.y-bmp.getHeight()/2 && pt1.y < pt.y+bmp.getHeight()/2) {
							SecurityTips.Tip tip = SecurityTips.Tip.values()[k];
							Context ctx = TracksActivityGroup.getInstance();
							SecurityTipDialog dlg = new SecurityTipDialog(ctx, SlopeTrackActivity.getInstance(), tip);
							dlg.show();
						}
					}
				}
			}
			
	        // The base overlay's result is returned even after a dialog was shown.
	        return super.onTap(geoPt, mapView);
		}
		
		TracksOverlay(GeoPoint[][] tracks, SecurityTips[] sTips) {
			this.tracks = tracks;
			this.sTips = sTips;
			
			normalPaint = new Paint();
			normalPaint.setColor(Color.WHITE);
			normalPaint.setStrokeWidth(10);

			// Shadows are 16 px wide under 10 px lines, leaving a 3 px grey rim on each side.
			normalShadowPaint = new Paint();
			normalShadowPaint.setColor(Color.GRAY);
			normalShadowPaint.setStrokeWidth(16);

			selectedPaint = new Paint();
			selectedPaint.setColor(Color.argb(255, 0, 154, 44));
			selectedPaint.setStrokeWidth(10);

			selectedShadowPaint = new Paint();
			selectedShadowPaint.setColor(Color.GRAY);
			selectedShadowPaint.setStrokeWidth(16);
						
			Paint[] paints = new Paint[] { normalPaint, normalShadowPaint, selectedPaint, selectedShadowPaint };
			
			// Round joins and caps let the thick line bend smoothly, and STROKE style outlines the
			// Path instead of filling it.
			for(Paint paint : paints) {
				paint.setAntiAlias(true);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
			}
		}
		
		void setSelectedTrack(int trackNum) {
			selectedTrack = trackNum;
		}
	
		/**
		 * Points are projected to pixels on every draw, so the line follows panning and zooming.
		 * The shadow is drawn before the line over it, then with careForTips the hint bitmap goes
		 * at each point listed in locIndexs. Needs at least one point, since index 0 is always
		 * read.
		 */
		private void drawTrack(Canvas canvas, Projection proj, int trackNum, boolean careForTips) {
			Path path = new Path();
			Point pt = new Point();
			proj.toPixels(tracks[trackNum][0], pt);
			Bitmap bmp = BitmapFactory.decodeResource(SlopeTrackActivity.getInstance().getResources(), R.drawable.hint);
								
			path.moveTo(pt.x, pt.y);
			for(int j=1; j<tracks[trackNum].length; j++) {
				proj.toPixels(tracks[trackNum][j], pt);
				path.lineTo(pt.x, pt.y);				
			}
			
			canvas.drawPath(path, trackNum == selectedTrack ? selectedShadowPaint : normalShadowPaint);
			canvas.drawPath(path, trackNum == selectedTrack ? selectedPaint : normalPaint);

			for(int j=1; j<tracks[trackNum].length; j++) {
				proj.toPixels(tracks[trackNum][j], pt);
				
				if(careForTips) {
					for(int k=0; k<sTips[trackNum].locIndexs.length; k++) {
						if(sTips[trackNum].locIndexs[k] == j) {
							canvas.drawBitmap(bmp, pt.x, pt.y - bmp.getHeight() / 2, null);
						}
					}
				} 
			}
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	    	// Only the non-shadow pass draws anything.
	    	if(!shadow) {
	    		Projection proj = mapView.getProjection();
				for(int i=0; i<tracks.length; i++) {
					if(i == selectedTrack) continue;
					drawTrack(canvas, proj, i, false);
				}
				// draw selected last in order to get top-most
				drawTrack(canvas, proj, selectedTrack, true);
	    	}
	    }		
	}
	
	/**
	 * The overlay is built once and reused; prevTrackStartTimes holds the array last given to
	 * showTrack so a repeat call can skip reloading.
	 */
	private TracksOverlay tracksOverlay = null;
	private long			prevTrackStartTimes[] = null;
		
	@InjectView(R.id.track_map) 
	MapView mapView;
	
	@Inject 
	private ISlopeTrackData data;
	
	@InjectView(R.id.track_map_button_more_tips)
	Button buttonMoreTips;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		trackingId = "tracks-details-abfahrt"; 
		setContentView(R.layout.track_map);
		StyleManager.customizeStyle(this);

		TrackActivityGroup.getInstance().currentActivity = this;
		buttonMoreTips.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Tracking.trackButtonTap(TrackMapActivity.this, "Karte: Mehr");
				SlopeTrackActivity.getInstance().showInfoTab("tips", "ability");
			}
		});
		mapView.setSatellite(true);
	}
		
	/**
	 * Every touch is reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set on resume as well as on create.
		TrackActivityGroup.getInstance().currentActivity = this;
	}
	
	@Override
	public void showTrack(long trackStartTimes[], int selectedTrack, long selectedTrackStartTime, String resortName) {								
		// An empty list clears the overlay and the cached array, so the next non-empty call
		// rebuilds everything.
		if(trackStartTimes.length == 0) {
			prevTrackStartTimes = null;
			mapView.getOverlays().remove(tracksOverlay);
			tracksOverlay = null;
			return;
		} 
		// Compares references, not contents: the same array instance only moves the highlight,
		// while an equal new array forces a full reload.
		if(tracksOverlay != null && prevTrackStartTimes == trackStartTimes) {
			tracksOverlay.setSelectedTrack(selectedTrack);
			mapView.invalidate();
			return;
		}
		prevTrackStartTimes = trackStartTimes;
		
		double minLat = 90, maxLat = -90, minLon = 360, maxLon = -360;
		int totalPoints = 0;

		SecurityTips[] sTips = new SecurityTips[trackStartTimes.length];
		GeoPoint[][] tracks = new GeoPoint[trackStartTimes.length][];
		for(int i=0; i<trackStartTimes.length; i++) {
			long triStart = trackStartTimes[i];
			// End defaults to one unit after the start, used unless the query returns exactly one
			// non-null run.
			long triEnd = triStart + 1;
			List<ISlopeTrackData.Run> runs = data.getRuns(triStart, triStart+1, -1);
			if(runs != null && runs.size() == 1 && runs.get(0) != null) {
				triEnd = runs.get(0).getEndTime();
			}
			RunData runData = new RunData(triStart, triEnd);
			runData.calculateDerivedData(data);

			// The GraphView is not added to any layout here; it only resamples the speed series to
			// 300 columns, with sX holding resampled speeds and sY the data x of each column.
			GraphView graphView = new GraphView(this);
			graphView.setLayoutParams(new ViewGroup.LayoutParams(300, 30));

			graphView.setData(runData.getSpeedXValues(), runData.getSpeedYValues());
            graphView.resampleGraph();
            float sX[] = graphView.getGraph().getResampledY();
            float sY[] = new float[sX.length];
            for(int j=0; j<sY.length; j++) {
            	sY[j] = graphView.getGraph().viewXtoDataX(j);
            }
			sTips[i] = new SecurityTips(sY, sX, 300,10);
			
			List<Location> locs = data.getLocations(triStart, triEnd);
			
			tracks[i] = new GeoPoint[locs.size()];
			int j = 0;
			totalPoints += locs.size();
			for(Location loc : locs) {
				// Degrees become integer microdegrees; adding 0.5 rounds positive values to
				// nearest, e.g. 46.5000004 gives 46500000.9 and so 46500000.
				tracks[i][j++] = new GeoPoint(
						(int) (loc.getLatitude() * 1E6 + 0.5), 
						(int) (loc.getLongitude() * 1E6 + 0.5)); 
				// Box padded by 0.001 degree each side, so a single point at 46.5 spans 46.499 to
				// 46.501.
				minLat = Math.min(minLat, loc.getLatitude()-0.001);
				maxLat = Math.max(maxLat, loc.getLatitude()+0.001);
				minLon = Math.min(minLon, loc.getLongitude()-0.001);
				maxLon = Math.max(maxLon, loc.getLongitude()+0.001);
			}
			
			j = 0;
			// Scales each tip column to a location index by locs.size()/300, e.g. 600 locations
			// and tX 150 give index 300.
			for(int tX : sTips[i].tipsX) {
				double fact = (double)locs.size() / 300.0;
				int t = (int) Math.round(fact * tX);
				sTips[i].locIndexs[j++] = t;
			}
		}
		if(tracksOverlay == null) {
			tracksOverlay = new TracksOverlay(tracks, sTips);
			mapView.getOverlays().add(tracksOverlay);
		} else {
			tracksOverlay.setTracks(tracks);
			tracksOverlay.sTips = sTips;
		}
		
		// Skipped when no run has points; the added 1 keeps each span above zero.
		if(totalPoints > 0) {
			mapView.getController().setCenter(
					new GeoPoint(
							(int)((maxLat + minLat) * 0.5 * 1E6),
							(int)((maxLon + minLon) * 0.5 * 1E6)));
			mapView.getController().zoomToSpan(
					(int)((maxLat-minLat)*1E6+1), 
					(int)((maxLon-minLon)*1E6+1));
			
			mapView.preLoad();
		}
		
		// Applies to a new or reused overlay alike.
		tracksOverlay.setSelectedTrack(selectedTrack);
	}
}
