package ch.melvevan.slopetrack;

/**
 * Downloads, deletes and plays locally stored videos.
 */
public interface IVideoManager {

	/**
	 * Get downloadStatus
	 */
	DownloadStatus getDownloadStatus();

	/**
	 * Start download or continue download if it is in progress
	 */
	void downloadVideos();

	/**
	 * Delete all downloaded videos
	 */
	void clearVideos();

	/**
	 * Play video (must video already be downloaded)
	 * @param name video name with extension
	 */
	void playVideo(String name);

	/**
	 * The three states reported by getDownloadStatus; downloadVideos continues a DOWNLOADING
	 * state.
	 */
	public enum DownloadStatus {
		DOWNLOADED,
		NOT_DOWNLOADED,
		DOWNLOADING
	}

	interface IProgressListener {

		/**
		 * @param progress 0..100
		 */
		void onProgressChanged(int progress);

		void onFinished();
	}

	void setProgressListener(IProgressListener progressListener);
}
