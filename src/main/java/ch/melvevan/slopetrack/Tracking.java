/*
 * Reports screen views, button taps, conversions, locations and media plays to the Webtrends
 * collector, naming screens by a slash-joined path of tracking ids. The path list travels in each
 * Intent under INTENT_STACK_KEY: prepareIntent stores the current stack plus this activity's id in
 * the next Intent, and each track call rebuilds the path from the activity's own Intent. Events
 * carry the shared customParameters map holding the default locale, and calls that add fields copy
 * it first. lastPath is static state read and written by trackScreenView.
 */
package ch.melvevan.slopetrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Tracking {
	public static final String TAG = "Tracking";
	public static final Boolean DEBUG_TRACKING = true;
	public static final Boolean SEND_EVENTS = true;
	public static final String INTENT_STACK_KEY = "trackingStack";
	
	/**
	 * Sent with events; callers that add entries copy it rather than change it.
	 */
	private static Map<String,String> customParameters = new HashMap<String, String>();
	static {
		customParameters.put("WT.i_lang", Locale.getDefault().toString());
	}
	public static String lastPath = "#";
	
	public interface Trackable {
		public String getTrackingId();
		public String getTrackingExtra();
	}

	/**
	 * ["a","b"] gives "/a/b", and an empty list gives "".
	 */
	private static String pathString(ArrayList<String> list) {
		Iterator<String> iter = list.iterator();
		StringBuilder sb = new StringBuilder();
		while (iter.hasNext()) {
			sb.append("/").append(iter.next());
		}
		return sb.toString();
	}
	
	/**
	 * Copies the Intent's list so adding to it leaves the extra unchanged. A non-Trackable
	 * activity adds nothing, so its path equals its parent's. With includeExtra a non-empty extra
	 * is appended, e.g. id "map" and extra "3" give "map-3".
	 */
	private static ArrayList<String> stackIncludingCurrent(Activity activity, Boolean includeExtra) {
		ArrayList<String> list = activity.getIntent().getStringArrayListExtra(
				INTENT_STACK_KEY);
		ArrayList<String> backTrackingStack;
		if(list == null)  {
			backTrackingStack = new ArrayList<String>();
		} else {
			backTrackingStack = new ArrayList<String>(list);
		}
		if (activity instanceof Trackable) {
			String trackingId = ((Trackable) activity).getTrackingId();
			if (includeExtra) {
				
				String extra = ((Trackable) activity).getTrackingExtra();
				if (extra != null && extra.length() > 0) {
					trackingId += "-" + extra;
				}
			}
			backTrackingStack.add(trackingId);
		}
		return backTrackingStack;
	}
	
	/**
	 * Gives "" for an empty path.
	 */
	private static String lastComponent(ArrayList<String> path) {
		String component;
		if (path.size() > 0) {
			component = path.get(path.size() - 1);
		} else {
			component = "";
		}
		return component;
	}
    
    @SuppressLint("DefaultLocale") public static String normalizedString(String input) {
    	// Replaces slash, colon, dot, hyphen and whitespace with underscores, then lowercases in
    	// the default locale, e.g. "Run 2/A.b" gives "run_2_a_b".
    	return input.replaceAll("[/:\\.\\-\\s]", "_").toLowerCase();
    }
	
	public static void prepareIntent(Intent intent, Activity activity) {
		// Extra left out so the inherited path names the screen, not its current detail.
		ArrayList<String> backTrackingStack = stackIncludingCurrent(activity, false);
		intent.putStringArrayListExtra(INTENT_STACK_KEY, backTrackingStack);
	}
	
	public static void trackScreenView(Activity activity) {
		ArrayList<String> stack = stackIncludingCurrent(activity, true);
		String stackPath = pathString(stack);
		String component = lastComponent(stack);
		
		// A view is skipped when the last path is this one or extends it by whole segments, e.g. a
		// return from "/a/b" to "/a", but not a move from "/ab" to "/a".
		if ((lastPath + "/").startsWith(stackPath + "/")) {
			if (DEBUG_TRACKING)
				Log.i(TAG, String.format("trackScreenView: %s (NOT TRACKING)", stackPath));
		} else {
			if (DEBUG_TRACKING)
				Log.i(TAG, String.format("trackScreenView: %s", stackPath));
			if (SEND_EVENTS) {
				try {
					WebtrendsDataCollector.getInstance().onScreenView(stackPath, component, "view", customParameters, null);
				} catch (IllegalWebtrendsParameterValueException e) {
					WebtrendsDataCollector.getLog().e(e.getMessage());
				}
			}
		}
		// Updated whether or not the view was sent, so repeating the same path stays suppressed
		// until a path that is not a prefix of it is seen.
		lastPath = stackPath;
	}
	
	public static void trackButtonTap(Activity activity, String actionName, String parameter) {
		ArrayList<String> stack = stackIncludingCurrent(activity, true);
		String stackPath = pathString(stack);

		if (DEBUG_TRACKING)
			Log.i(TAG, String.format("trackButtonTap: %s | %s", stackPath, actionName));
		// The shared map is used as is without a parameter; otherwise it is copied so WT.i_button
		// stays out of later events.
		Map<String,String> customParams = customParameters;
		if (parameter != null && parameter.length() > 0) {
			customParams = new HashMap<String, String>(customParameters);
			customParams.put("WT.i_button", parameter);
		}
		if (SEND_EVENTS) {
			try {
				WebtrendsDataCollector.getInstance().onButtonClick(stackPath, actionName, "click", customParams);
			} catch (IllegalWebtrendsParameterValueException e) {
				WebtrendsDataCollector.getLog().e(e.getMessage());
			}
		}
	}
    
	public static void trackButtonTap(Activity activity, String actionName) {
		trackButtonTap(activity, actionName, null);
	}

	public static void trackConversion(Activity activity, String conversionName, String category) {
		ArrayList<String> stack = stackIncludingCurrent(activity, true);
		String stackPath = pathString(stack);
		String component = lastComponent(stack);
		if (DEBUG_TRACKING)
			Log.i(TAG, String.format("trackConversion: %s | %s | %s", stackPath, conversionName, category));
		if (SEND_EVENTS) {
			try {
				WebtrendsDataCollector.getInstance().onConversionEvent(stackPath, component, category, customParameters, null, conversionName);
			} catch (IllegalWebtrendsParameterValueException e) {
				WebtrendsDataCollector.getLog().e(e.getMessage());
			}
		}
	}
	
	public static void trackLocation(String geo, double gcLat, double gcLon) {
		if (DEBUG_TRACKING)
			Log.i(TAG, String.format("trackLocation: %s | %f,%f ", geo, gcLat, gcLon));
		Map<String,String> customParams = customParameters;
		// Always copied so the geo fields stay out of other events, replacing the assignment
		// above.
		customParams = new HashMap<String, String>(customParameters);
		customParams.put("WT.i_geo", geo);
		// %f gives six decimals, formatted in the default locale.
		customParams.put("WT.gc", String.format("%f,%f", gcLat,gcLon));
		
		if (SEND_EVENTS) {
			try {
				WebtrendsDataCollector.getInstance().onCustomEvent("app", "Geo-Location", customParams);
			} catch (IllegalWebtrendsParameterValueException e) {
				WebtrendsDataCollector.getLog().e(e.getMessage());
			}
		}
	}
	
	public static void trackMediaView(String mediaUri, String category) {
		if (DEBUG_TRACKING)
			Log.i(TAG, String.format("trackMediaView: %s | %s ", mediaUri, category));
		// Extension is the text after the last dot, e.g. "clips/run.mp4" gives "mp4"; a uri
		// without a dot yields the whole string.
		String[] parts = mediaUri.split("\\.");
		String ext = parts[parts.length-1];
		
		if (SEND_EVENTS) {
			try {
				WebtrendsDataCollector.getInstance().onMediaEvent("movie-player", "movie-player", "play", customParameters, null, mediaUri, ext, category);
			} catch (IllegalWebtrendsParameterValueException e) {
				WebtrendsDataCollector.getLog().e(e.getMessage());
			}
		}
	}
	
	/**
	 * Uses category "p" by default.
	 */
	public static void trackMediaView(String mediaUri) {
		trackMediaView(mediaUri, "p");
	}
}
