/*
 * downloadVideos starts one background job that fetches each missing file in turn through
 * download, which writes to a .part file and renames it only when it is complete, while
 * reportProgress and finish post to the UI thread. downloadNumber connects these steps: each start
 * and each clearVideos increments it, and the job, the copy loop and both UI posts compare their
 * own number with it, so a cleared or replaced download stops and its results are dropped. The
 * finished state is kept through preferencesManager, and the downloading flag covers the time from
 * start to finish. playVideo uses only files already on disk.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the instruction videos named in R.string.video_files from R.string.video_url into the
 * external storage, one after another on a background thread, and plays them from there. Progress and
 * the end are reported on the UI thread.
 */
@Singleton
public class VideoManager implements IVideoManager {
	private static final String TAG = "VideoManager";
	/**
	 * One static worker serves all instances, so downloads run one at a time.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final Context context;
	private final IPreferencesManager preferencesManager;
	/**
	 * Progress, toasts and listener calls must run on the UI thread, so they are posted to the
	 * main looper.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final File videoDir;
	private final String videoUrl;
	private final String[] videoFiles;
	/**
	 * Read only inside runnables that run on the UI thread.
	 */
	private IProgressListener progressListener;
	/**
	 * Counts the downloads started and cancelled; a download whose number is no longer current
	 * stops and reports nothing.
	 */
	private volatile int downloadNumber = 0;
	/**
	 * True from downloadVideos until its matching finish runs or until clearVideos; volatile so a
	 * write on one thread is seen by readers on another.
	 */
	private volatile boolean downloading = false;

	@Inject
	public VideoManager(Context context, IPreferencesManager preferencesManager) {
		this.context = context;
		this.preferencesManager = preferencesManager;
		// On external storage, as SharingUtils' images, so that the system's player can read them.
		videoDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/ch.melvevan.slopetrack/videos/");
		videoUrl = context.getString(R.string.video_url);
		// The list is split on ';', and each name is appended to videoUrl to form its link.
		videoFiles = context.getString(R.string.video_files).split(";");
	}

	@Override
	public DownloadStatus getDownloadStatus() {
		// A running download takes precedence over the stored flag.
		if (downloading) {
			return DownloadStatus.DOWNLOADING;
		}
		return preferencesManager.areVideosDownloaded() ? DownloadStatus.DOWNLOADED : DownloadStatus.NOT_DOWNLOADED;
	}

	@Override
	public void setProgressListener(IProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public synchronized void downloadVideos() {
		// Starts only from NOT_DOWNLOADED, so a call while downloading or after success does
		// nothing; synchronized with clearVideos so the check, the flag and the number change
		// together.
		if (getDownloadStatus() != DownloadStatus.NOT_DOWNLOADED) {
			return;
		}
		downloading = true;
		// This job's own number; a later clearVideos makes it stale.
		final int number = ++downloadNumber;
		executor.execute(new Runnable() {
			public void run() {
				boolean ok = true;
				try {
					videoDir.mkdirs();
					// The number is checked before each file, so a cancel stops the job between
					// files as well as inside download.
					for (int i = 0; i < videoFiles.length && number == downloadNumber; i++) {
						File file = new File(videoDir, videoFiles[i]);
						// download only renames complete .part files, so a file with the final
						// name is whole and is not fetched again.
						if (!file.exists()) {
							download(videoUrl + videoFiles[i], file, number);
						}
						// Progress counts files, not bytes: with 3 files it reports 33, 66 and
						// 100.
						reportProgress(number, 100 * (i + 1) / videoFiles.length);
					}
				} catch (IOException e) {
					Log.w(TAG, "download failed: " + e);
					// Any failed file ends the loop; finish then records the failure and deletes
					// the files.
					ok = false;
				}
				if (number != downloadNumber) {
					// cancelled: a file finished just before may have outlived clearVideos
					deleteFiles();
				}
				// Posted even after a cancel; finish's own number check drops it then.
				finish(number, ok);
			}
		});
	}

	private void download(String url, File file, int number) throws IOException {
		// Data goes to name.part first, so a file with the final name only ever holds a complete
		// download.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			// Only exactly 200 is accepted; any other code fails the whole job.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[65536];
				// The number is checked before every read, so a cancel stops the copy after at
				// most one 64 KB buffer.
				for (int n; number == downloadNumber && (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			connection.disconnect();
		}
		// A cancelled download leaves no partial data: the .part file is deleted instead of
		// renamed.
		if (number == downloadNumber) {
			part.renameTo(file);
		} else {
			part.delete();
		}
	}

	private void reportProgress(final int number, final int progress) {
		uiHandler.post(new Runnable() {
			public void run() {
				// Progress from a stale job is dropped, and a missing listener is allowed.
				if (number == downloadNumber && progressListener != null) {
					progressListener.onProgressChanged(progress);
				}
			}
		});
	}

	private void finish(final int number, final boolean ok) {
		uiHandler.post(new Runnable() {
			public void run() {
				// A finish from a cancelled or replaced job returns here without touching the
				// state, the toast or the listener.
				if (number != downloadNumber) {
					return;
				}
				downloading = false;
				// After a failure the status goes back to NOT_DOWNLOADED, so downloadVideos can
				// start again.
				preferencesManager.setVideosDownloaded(ok);
				if (!ok) {
					// Also removes files that finished before the failure.
					deleteFiles();
				}
				Toast.makeText(context, ok ? R.string.message_videos_downloaded_successfully
						: R.string.message_videos_download_failed, Toast.LENGTH_LONG).show();
				if (progressListener != null) {
					progressListener.onFinished();
				}
			}
		});
	}

	@Override
	public synchronized void clearVideos() {
		// Makes the running job's number stale, so the job stops and its finish is dropped.
		downloadNumber++;
		downloading = false;
		preferencesManager.setVideosDownloaded(false);
		deleteFiles();
	}

	private void deleteFiles() {
		// listFiles returns null when the folder does not exist, for example before the first
		// download.
		File[] files = videoDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Plays the downloaded copy of the video that the link names, e.g. ".../film/lift.m4v" plays
	 * "lift.m4v", in the system's video player.
	 */
	@Override
	public void playVideo(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		File file = new File(videoDir, name);
		// Without a downloaded copy, the only effect is a warning in the log.
		if (!file.exists()) {
			Log.w(TAG, "not downloaded: " + name);
			return;
		}
		Tracking.trackMediaView(name);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "video/*");
		// NEW_TASK is needed because context need not be an Activity, and starting an activity
		// from another kind of context requires it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
