/*
 * Takes over every link a WebView tries to open and acts on it by scheme or file suffix: tracking,
 * help pages, emergency dialing, video playback, switching to another app, or opening the browser.
 * The branches are tested in order, so the first match wins. The static managers are shared by all
 * instances and stay null until injection fills them.
 */
package ch.melvevan.slopetrack;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.melvevan.slopetrack.util.AppSwitching;

import com.google.inject.Inject;

public class BaseWebViewClient extends WebViewClient {
	@Inject static ITransferManager transferManager;
	@Inject static IVideoManager videoManager;
	
    Activity activity;

	public BaseWebViewClient(Activity activity) {
		super();
		this.activity = activity;
	}
	
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	if(url.startsWith("track://")) {
    		Tracking.trackButtonTap(activity, url.substring(8));
    		transferManager.sendUserTracking(url);
        } else if(url.startsWith("help://")) {
            InstructionsActivity.show(url.substring(7));
        } else if(url.startsWith("notruf://")) {
            String trackingId = url.substring(9);
            if(trackingId.equals("144")) {
            	trackingId = "Sanität 144";
            } else if(trackingId.equals("1414")) {
            	trackingId = "Rega 1414";
            } else if(trackingId.equals("112")) {
            	trackingId = "Notruf 112";
            }
            
            Tracking.trackButtonTap(activity, trackingId, "notruf");
            transferManager.sendEmergencyCall("tel://"+url.substring(9));
            
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            SlopeTrackActivity.getInstance().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+url.substring(9))));
        } else if(url.endsWith(".mov")) {
        	Tracking.trackButtonTap(activity, "Play");
            videoManager.playVideo(url);
        } else if(url.endsWith(".m4v")) {
        	Tracking.trackButtonTap(activity, "Play");
            videoManager.playVideo(url);
        } else if(url.startsWith("slfwhiterisk://")) {
            Tracking.trackButtonTap(activity, "White Risk App");
            AppSwitching.showDialogForWhiteRisk(SlopeTrackActivity.getInstance(), activity);
         } else if(url.startsWith("http://") || url.startsWith("https://")) {
            Tracking.trackButtonTap(activity, url);
            SlopeTrackActivity.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    // Always true, so the WebView never loads a URL itself. Unmatched schemes do nothing.
    return true;
    }
}
