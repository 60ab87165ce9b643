package ch.melvevan.slopetrack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import ch.melvevan.slopetrack.data.IDataNotificationManager;
import ch.melvevan.slopetrack.data.ISlopeTrackData;

import com.google.inject.Inject;

import roboguice.service.RoboService;

/**
 * Background service that records GPS fixes as one ski run at a time and listens to the activity
 * recognition manager to detect where a run ends.
 */
public class SlopeTrackService extends RoboService implements LocationListener, IActivityRecognitionManager.ActivityRecognitionManagerListener {
	
	@Inject private LocationManager locationManager;

	@Inject private NotificationManager notificationManager;
	
	@Inject private ISlopeTrackData data;

	@Inject private ITransferManager transferManager;

	@Inject private IDataNotificationManager dataNotificationManager;
	
	@Inject ActivityRecognitionManager arm;
	
	@Inject PreferencesManager pm;
	
    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it below.
    private final int NOTIFICATION = R.string.slopetrack_service_started;
    
    // MIN_TIME and MIN_DISTANCE determine the accuracy of the location updates.
    private final int GPS_NOTIFICATION_MIN_TIME = 1000; // Milliseconds
    long minTime = GPS_NOTIFICATION_MIN_TIME;
    
    private final int GPS_NOTIFICATION_MIN_DISTANCE = 0;   // Meters
    float minDistance = GPS_NOTIFICATION_MIN_DISTANCE;
    
    /**
     * Shortest run that activity recognition may close on its own: 2*60*1000 = 120000 ms.
     */
    private final long MIN_LENGTH_RUN_MS = 2*60*1000;
    
    // This is the object that receives interactions from clients.
    private final IBinder binder = new SlopeTrackBinder();
    
    // This is a static variable that is updated to reference the active instance of the service.
    // It is used in the getActiveRunResortName method.
    private static SlopeTrackService instance = null;
    
    private final String TAG = "SlopeTrackService";
    
    private enum State {
    	NOT_RUNNING,
    	STARTING,
    	RUNNING,
    	STOPPING
    }
    /**
     * Static so callers can ask isRunning() without binding to the service; startRecording sets
     * STARTING before onStart has run.
     */
    private static State state = State.NOT_RUNNING;
    
    private long activeRunStartTime = 0;
    private long activeRunEndTime = 0;
    private int activeRunResortId = 0;
    private String activeRunResortName = "";
    
    /**
     * STARTING counts as running, so a stopRecording issued before onStart has run still stops the
     * service.
     */
    public static boolean isRunning() {
    	return state == State.STARTING || state == State.RUNNING;
    }
    
    public static String getActiveRunResortName() {
    	if (instance != null && instance.activeRunResortName != null) {
    		return instance.activeRunResortName;
    	}
    	else {
    		return "";
    	}
    }
    
    public class SlopeTrackBinder extends Binder {
        SlopeTrackService getService() {
            return SlopeTrackService.this;
        }
    }

    /**
     * The state is set right after the start request, because the service's own onStart runs later
     * and only then sets RUNNING.
     */
    public static void startRecording(Context context, int resortId, String resortName) {
		Intent i = new Intent(context, SlopeTrackService.class);
		i.putExtra("resortId", resortId);
		i.putExtra("resortName", resortName);
		context.startService(i);
		state = State.STARTING;
    }
    
    @Override 
    public void onStart(Intent i, int startId) {
    	super.onStart(i, startId);
    	
    	// We keep a static reference in case of a read call from the UI later
    	instance = this;
    	
    	// We start the service!
    	state = State.RUNNING;
    	
    	// We get additional parameters from the intent provided
    	activeRunStartTime = 0;
    	activeRunEndTime = 0;
    	// A missing resort id falls back to 0, and a missing name to "", so the run is never sent
    	// with a null name. A restart by the system after the process was killed has no intent.
    	activeRunResortId = i != null ? i.getIntExtra("resortId", 0) : 0;
    	activeRunResortName = i != null ? i.getStringExtra("resortName") : null;
    	if (activeRunResortName == null) {
    		activeRunResortName = "";
    	}
    	
    	// We let the activity recognition manager listen to changes
    	arm.addListener(this);
    	
    	// We show the notification icon in the status bar
    	showNotification();
    	
    	// We set up the location listener
    	if (pm.getAccuracy() >= 0.66) {
    		minDistance = 10;
    		minTime = 10000;
    	} else if (pm.getAccuracy() >= 0.33 && pm.getAccuracy() < 0.66) {
    		minDistance = 5;
    		minTime = 5000;
    	}else {
    		minDistance = 0;
    		minTime = 1000;
    	}
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
    }
    
	/**
	 * The open run is ended here through the live instance. Setting STOPPING afterwards keeps
	 * onDestroy, which ends a run only in RUNNING, from storing the same run a second time.
	 */
	public static void stopRecording(Context context) {
		
		// if still running, kill the service
		if (isRunning()) {
			context.stopService(new Intent(context, SlopeTrackService.class));
			if (instance != null) {
				instance.endRun();
			}
		}
		state = State.STOPPING;
    }

    @Override
	public void onDestroy() {
    	// Covers destruction that did not come through stopRecording, so the open run is still
    	// saved.
    	if (state == State.RUNNING) {
    		endRun();
    	}
    	
    	// Cancel the persistent notification.
        notificationManager.cancel(NOTIFICATION);
        
        locationManager.removeUpdates(this);
        
        // With the instance cleared, getActiveRunResortName returns "" until the next onStart.
        instance = null;
        state = State.NOT_RUNNING;
        
        // No need to autoRecognize updates in the future
        arm.removeListener(this);
		
		// Tell the superclass to do further cleanup operations
		super.onDestroy();
	}

    /**
     * A run is stored and sent only when its end time is after its start time. With no fix both
     * are 0, and with one fix they are equal. Recognition is reset in every case.
     */
    private void endRun() {
    	
		// We store the run (also for very short runs)
		if (activeRunStartTime < activeRunEndTime) {
			// If autoRunRecognition is active, we trim the run accordingly
			if (pm.isAutoRunRecognition()) {
				ActivityRecognitionManager.TrimmedRun trimmedRun = arm.trimRun(activeRunStartTime, activeRunEndTime);
				activeRunStartTime = trimmedRun.trimmedStartTime;
				activeRunEndTime = trimmedRun.trimmedEndTime;
			}
			
	    	data.storeRun(activeRunStartTime, activeRunEndTime, activeRunResortId);
	    	dataNotificationManager.callOnDataChangedListeners();
	
	    	// Here we should also send the run to the "web" upon the next sync request
			transferManager.sendRun(activeRunStartTime, data.getLocations(activeRunStartTime, activeRunEndTime), activeRunResortId, activeRunResortName, minDistance);
		}
    	arm.resetRecognition();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // We use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.slopetrack_service_started);
       
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.tab_tracks_active, text, System.currentTimeMillis());
        Intent intent = new Intent(this, SlopeTrackActivity.class).putExtra("ShowEndTrackActivity", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
       
        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.slopetrack_service_started), text, contentIntent);
        
        // Send the notification.
        // We use a string resource id because it is a unique number.  We use it later to cancel.
        notificationManager.notify(NOTIFICATION, notification);
    }

	// Methods from the LocationListener interface
	@Override
	public void onLocationChanged(Location location) {
		
		// We have a new location!
		
		// If there is no start time yet, set it here
		if (activeRunStartTime == 0) {
			// A start time of 0 means no run is open, so the first fix after a reset opens a new
			// run.
			activeRunStartTime = location.getTime();
		}
		// Always store the end time for timestamps later
		activeRunEndTime = location.getTime();
		
		// we store the location
		data.storeLocation(location);
		
        // Pass it to the activity recognition manager
		arm.processNewMeasurement(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		
		Log.i(TAG, "GPS Disabled");
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
		Log.i(TAG, "GPS Enabled");

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			
			Log.i(TAG, "GPS Status Changed: Out of Service");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
		
			Log.i(TAG, "GPS Status Changed: Temporarily Unavailable");
			break;
		case LocationProvider.AVAILABLE:

			Log.i(TAG, "GPS Status Changed: Available");
			break;
		}
	}

	@Override
	public void activityDidChange(ActivityRecognitionManager arm, Location newLocation) {
		
		// Stays 0 until a fix has set the start time, so the minimum length check below cannot
		// pass before then.
		long runTimeMs = 0;
		if (activeRunStartTime > 0) {
			runTimeMs = newLocation.getTime() - activeRunStartTime;
		}
		
		// The run ends when the activity switches from a non-zero activity to activity 1
		if (arm.getPreviousActivity() != 0 && arm.getCurrentActivity() == 1) {
			// Shorter runs are not closed and keep collecting fixes. Nothing closes them while
			// auto run recognition is off.
			if (runTimeMs >= MIN_LENGTH_RUN_MS && pm.isAutoRunRecognition()) {
				endRun();
				
				// Reset times
				activeRunStartTime = 0;
				activeRunEndTime = 0;
				
				arm.resetRecognition();
			}
		}
	}
}
