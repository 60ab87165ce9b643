/*
 * Every outgoing item takes the same path: a public send method builds a JSON object with the
 * object helper, queue writes it under a unique increasing file name and calls post, and post
 * reads the file on one background thread, sends it through fetch and deletes it after a 2xx
 * answer. A failed post leaves the file in place for sendPendingData to submit again in name
 * order. Two pieces of state are shared between threads: lastItemTime, guarded by the instance
 * lock, and the inFlight set of names, guarded by its own lock. Image loading is separate: it
 * calls fetch as a GET on a two-thread pool and returns results through the main-thread handler.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the app's data to the server as HTTP POSTs of JSON, one address a kind below
 * R.string.transfer_url. Each item is first written to the "transfers" folder and deleted once the
 * server took it, so what could not be sent is kept across restarts until sendPendingData.
 * Network work runs on a background thread.
 */
@Singleton
public class TransferManager implements ITransferManager {
	private static final String TAG = "TransferManager";
	/**
	 * Static, so every instance shares one worker; posts run one at a time in the order they were
	 * submitted, which keeps the sorted order of sendPendingData.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Images have their own two threads, so a slow image does not wait behind data posts.
	 */
	private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);
	/**
	 * Posting to the main looper brings background results to the ImageLoadRequest callbacks on
	 * the UI thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	private final IPreferencesManager preferencesManager;
	private final SharedPreferences transferPrefs;
	private final File pendingDir;
	private final String transferUrl;
	/**
	 * Names of files handed to the executor whose post has not finished; always used inside a
	 * synchronized block on the set itself.
	 */
	private final Set<String> inFlight = new HashSet<String>();
	/**
	 * The last time used in a file name; read and written only under the instance lock in queue.
	 */
	private long lastItemTime = 0;

	@Inject
	public TransferManager(Context context, IPreferencesManager preferencesManager) {
		this.preferencesManager = preferencesManager;
		transferPrefs = context.getSharedPreferences("SlopeTrackTransfer", Context.MODE_PRIVATE);
		// Pending items sit in app-private storage, so they survive restarts; queue creates the
		// folder when it first writes.
		pendingDir = new File(context.getFilesDir(), "transfers");
		transferUrl = context.getString(R.string.transfer_url);
	}

	@Override
	public void sendPreferences(boolean forceSend) {
		// While sending is not allowed, nothing is queued and no profile is remembered.
		if (!preferencesManager.isSendingAllowed()) {
			return;
		}
		String profile = object("birthYear", preferencesManager.getBirthYear(), "gender", preferencesManager.getGender(),
				"sports", preferencesManager.getSports()).toString();
		// An unchanged profile is skipped unless forceSend is set; on the first call the stored
		// value is null, so the profile is sent.
		if (forceSend || !profile.equals(transferPrefs.getString("lastSentPreferences", null))) {
			// commit writes synchronously, so the remembered profile is stored before the item is
			// queued.
			transferPrefs.edit().putString("lastSentPreferences", profile).commit();
			queue("preferences", profile);
		}
	}

	@Override
	public void sendRun(long startTime, Iterable<Location> locations, int resortId, String resortName, float minDistance) {
		JSONArray fixes = new JSONArray();
		for (Location l : locations) {
			// Each fix becomes a positional array [time, latitude, longitude, altitude, accuracy,
			// speed, bearing], with -1 for a fix without a bearing.
			fixes.put(new JSONArray(Arrays.asList(l.getTime(), l.getLatitude(), l.getLongitude(), l.getAltitude(),
					l.getAccuracy(), l.getSpeed(), l.hasBearing() ? l.getBearing() : -1)));
		}
		JSONObject run = object("startTime", startTime, "resortId", resortId, "resortName", resortName,
				"minDistance", minDistance, "fixes", fixes);
		queue("run", run.toString());
	}

	@Override
	public void sendUserTracking(String id) {
		queue("tracking", object("id", id).toString());
	}

	@Override
	public void sendFeedback(String name, String email, String message) {
		queue("feedback", object("name", name, "email", email, "message", message).toString());
	}

	@Override
	public void sendEmergencyCall(String url) {
		// The time is taken when the item is queued, not when a post finally succeeds.
		queue("emergency", object("url", url, "time", System.currentTimeMillis()).toString());
	}

	/**
	 * Sends what was stored locally and not yet taken by the server.
	 */
	public void sendPendingData() {
		File[] files = pendingDir.listFiles();
		if (files != null) {
			// Names start with a zero-padded time, so sorting them as text gives the order in
			// which they were queued.
			Arrays.sort(files);
			for (File file : files) {
				// post skips names that are already in flight, so calling this while earlier posts
				// run does not submit them twice.
				post(file);
			}
		}
	}

	@Override
	public void loadImagesInBackground(ImageLoadRequest... requests) {
		for (ImageLoadRequest request : requests) {
			loadImageInBackground(request);
		}
	}

	/**
	 * Downloads and decodes the image off the UI thread, then hands it to the request on the UI
	 * thread: onLoaded with the bitmap, or onFailed.
	 */
	public static void loadImageInBackground(final ImageLoadRequest request) {
		imageExecutor.execute(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				try {
					// A null body makes fetch a GET; a network error or a non-2xx answer ends in
					// the catch below.
					byte[] bytes = fetch(request.url, null);
					// decodeByteArray returns null for bytes that are not an image, which also
					// leads to onFailed.
					bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (IOException e) {
					Log.w(TAG, "image not loaded: " + request.url + ": " + e);
				}
				final Bitmap image = bitmap;
				uiHandler.post(new Runnable() {
					public void run() {
						if (image != null) {
							request.onLoaded(image);
						} else {
							request.onFailed();
						}
					}
				});
			}
		});
	}

	/**
	 * Keys and values alternate, and each key must be a String; for example object("id", "x")
	 * gives {"id":"x"}, and an odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static JSONObject object(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			// Wrapping the checked JSONException lets callers build objects without try blocks.
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	/**
	 * Stores the item as a file named "time-kind", so that pending items are sent in order.
	 */
	private void queue(String kind, String body) {
		File file;
		synchronized (this) {
			// Each name gets a larger time than the one before: two items queued in millisecond
			// 1000 get 1000 and 1001, so names within the process stay distinct and ordered even
			// if the clock steps back.
			lastItemTime = Math.max(lastItemTime + 1, System.currentTimeMillis());
			// %015d pads the time to 15 digits so names sort as text; time 1234 with kind run
			// gives 000000000001234-run.
			file = new File(pendingDir, String.format("%015d-%s", lastItemTime, kind));
		}
		try {
			// mkdirs does nothing when the folder already exists; if the write fails, the item is
			// logged and not posted.
			pendingDir.mkdirs();
			Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.e(TAG, "could not store " + kind + ": " + e);
			return;
		}
		post(file);
	}

	private void post(final File file) {
		synchronized (inFlight) {
			// add returns false for a name already in flight, so the same file is never submitted
			// twice at once.
			if (!inFlight.add(file.getName())) {
				return;
			}
		}
		executor.execute(new Runnable() {
			public void run() {
				try {
					// The kind is everything after the first '-', so 000000000001234-run is posted
					// to transferUrl + "run".
					String kind = file.getName().substring(file.getName().indexOf('-') + 1);
					fetch(transferUrl + kind, Files.readAllBytes(file.toPath()));
					// Reached only after fetch returned, that is after a 2xx answer; on an
					// IOException the file stays for a later sendPendingData.
					file.delete();
				} catch (IOException e) {
					Log.w(TAG, "kept for later: " + file.getName() + ": " + e);
				} finally {
					synchronized (inFlight) {
						// Removed in finally, so a file whose post failed can be submitted again
						// later.
						inFlight.remove(file.getName());
					}
				}
			}
		});
	}

	/**
	 * GETs the url, or POSTs body to it when body is not null, and returns the response.
	 */
	private static byte[] fetch(String url, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 10 s to connect and 20 s per read; a timeout is an IOException like any other
			// failure.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			if (body != null) {
				// setDoOutput turns the request into a POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Any 2xx passes, since 204 / 100 is 2; a 302 or a 500 throws, so redirects and errors
			// both count as failures.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				response.write(buffer, 0, n);
			}
			return response.toByteArray();
		} finally {
			// Disconnecting in finally releases the connection both on success and on a thrown
			// error.
			connection.disconnect();
		}
	}
}
