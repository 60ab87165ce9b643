/*
 * Stand-in for the robotronic threads library, which no registry serves: a small working
 * replacement that downloads a url's text on a background thread, keeps a copy in the app's cache
 * folder and posts each result to a Handler as a Message whose obj is a DataObject.
 */
package com.drewschrauf.robotronic.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadHandler {
    public enum CacheMode {
        /** First a cached copy no older than the given age, if there is one, then the fresh download. */
        CACHE_AND_FRESH
    }

    private static final int MSG_DATA = 1;
    private static final int MSG_ERROR = -1;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final File cacheDir;

    public ThreadHandler(Context context) {
        cacheDir = context.getCacheDir();
    }

    public static boolean isData(int what) {
        return what == MSG_DATA;
    }

    public void makeDataDownloader(final String url, final CacheMode mode, final long maxCacheAgeMs, final Handler handler) {
        final File cacheFile = new File(cacheDir, "robotronic-" + Integer.toHexString(url.hashCode()));
        EXECUTOR.execute(new Runnable() {
            public void run() {
                if (mode == CacheMode.CACHE_AND_FRESH) {
                    DataObject cached = readCache(cacheFile);
                    if (cached != null && System.currentTimeMillis() - cached.fetchedDate <= maxCacheAgeMs) {
                        Message.obtain(handler, MSG_DATA, cached).sendToTarget();
                    }
                }
                try {
                    DataObject fresh = new DataObject(System.currentTimeMillis(), download(url));
                    writeCache(cacheFile, fresh);
                    Message.obtain(handler, MSG_DATA, fresh).sendToTarget();
                } catch (IOException e) {
                    Message.obtain(handler, MSG_ERROR, e).sendToTarget();
                }
            }
        });
    }

    private static String download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The cache file holds the fetch time on its first line and the text after it. */
    private static DataObject readCache(File file) {
        try {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            int newline = content.indexOf('\n');
            return new DataObject(Long.parseLong(content.substring(0, newline)), content.substring(newline + 1));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeCache(File file, DataObject data) {
        try {
            Files.write(file.toPath(), (data.fetchedDate + "\n" + data.data).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the copy is only a cache
        }
    }
}
