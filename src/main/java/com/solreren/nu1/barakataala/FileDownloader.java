/*
 * Handles one download per request on the worker thread. If the target exists and OVERWRITE is
 * unset, it reports DOWNLOADED at once. Otherwise it broadcasts DOWNLOADING, checks the HTTP
 * status and the content type, and copies the body to TO_PATH with throttled PROGRESS broadcasts.
 * It ends with DOWNLOADED, CANCELLED or ERROR; the last two delete the target file. Stopping sets
 * stopped in onDestroy, and the copy loop checks that flag before each read.
 */
package com.solreren.nu1.barakataala;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH over HTTP and tells AudioCacheService how it goes through local
 * broadcasts, each carrying the request's extras.
 */
public class FileDownloader extends CacheWorkerService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra("com.example.nu1.barakataala.extra.TO_PATH"));
        // An existing file without OVERWRITE counts as done without any network access.
        if (!intent.getBooleanExtra("com.example.nu1.barakataala.extra.OVERWRITE", false) && file.exists()) {
            broadcast(reply(intent, "DOWNLOADED"));
            return;
        }
        broadcast(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.example.nu1.barakataala.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx code fails; for example 404 gives 404 / 100 = 4 and an ERROR carrying
            // "HTTP 404 " plus the server's message.
            if (code / 100 != 2) {
                fail(intent, file, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.nu1.barakataala.extra.UNACCEPTABLE_MIME_TYPES");
            // Compares only the lowercased media type before ";", so "Text/HTML; charset=UTF-8" is
            // checked as "text/html". List entries must be lowercase to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                fail(intent, file, "Unacceptable content type: " + type);
                return;
            }
            // -1 when the server gives no length; that value is sent unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Checks stopped before each read, so a stop ends the copy after the current chunk
                // at most.
                while (!stopped && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most five progress broadcasts a second, the first at once.
                    if (done == n || SystemClock.uptimeMillis() - lastProgress >= 200) {
                        lastProgress = SystemClock.uptimeMillis();
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra("com.example.nu1.barakataala.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.nu1.barakataala.extra.TOTAL_BYTES", total);
                        broadcast(progress);
                    }
                }
            }
            // A cancelled copy leaves a partial file, which is deleted before CANCELLED is sent.
            if (stopped) {
                file.delete();
                broadcast(reply(intent, "CANCELLED"));
            } else {
                broadcast(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException ex) {
            // Covers failures in opening the connection, reading and writing alike.
            fail(intent, file, ex.toString());
        } finally {
            if (connection != null) {
                // The connection is disconnected on every path once it has been opened.
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, File file, String message) {
        // With OVERWRITE set, this also deletes an older file at the path, even when the request
        // failed before writing anything.
        file.delete();
        Intent error = reply(request, "ERROR");
        error.putExtra("com.example.nu1.barakataala.extra.ERROR_MESSAGE", message);
        broadcast(error);
    }
}
