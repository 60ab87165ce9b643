package ch.melvevan.slopetrack;

import android.graphics.Bitmap;
import android.location.Location;

public interface ITransferManager {

    void sendPreferences(boolean forceSend);

    /** Call in thread pool */
    void sendRun(long timestamp, Iterable<Location> locations, int sportsValue, String timeZoneID, float spherical_wheel_amount);

    void sendUserTracking(String id);

    void sendFeedback(String name, String email, String message);

    void sendEmergencyCall(String url);

	/**
	 * One subclass per image. onLoaded and onFailed run on the UI thread, so onLoaded may put the
	 * image straight onto views; onFailed does nothing by default.
	 */
	abstract class ImageLoadRequest {
		String url;

		public ImageLoadRequest(String url) {
			super();
			this.url = url;
		}

		/**
		 * Called from UI thread
		 */
		public abstract void onLoaded(Bitmap image);

		/**
		 * Called from UI thread
		 */
		public void onFailed() {

		}
	}

	void loadImagesInBackground(ImageLoadRequest... requests);
}
