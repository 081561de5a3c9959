/*
 * Resolves an AudioItem to a local file path and reports the result through a TrackCallback.
 * Storage is checked first. An http(s) location registers a local broadcast receiver and then asks
 * AudioCacheService to download it; the callback fires when a DOWNLOADED or ALREADY_IN_CACHE
 * broadcast names this location, or when any ERROR broadcast arrives. A local path is answered at
 * once if the file exists. Errors carry -3 for unavailable storage or a missing file, and -1 for a
 * failed download.
 */
package com.solreren.nu1.barakataala;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Resolves a track to a playable local file: an http(s) location through AudioCacheService's
 * DOWNLOAD, a local path as it is.
 */
class TrackLookup {
    interface TrackCallback {
        void onTrackResult(TrackResult trackResult);

        void onError(String message, int code);
    }

    private final Context context;

    TrackLookup(Context context) {
        this.context = context;
    }

    /**
     * Whether the location is on the web, so that the cache holds its local file.
     */
    static boolean isRemote(String location) {
        return location.startsWith("http://") || location.startsWith("https://");
    }

    void lookup(final AudioItem item, final TrackCallback callback) {
        final String location = item.location;
        if (!StorageState.isAvailable()) {
            callback.onError(context.getString(R.string.storage_unavailable), -3);
        } else if (isRemote(location)) {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
            IntentFilter filter = new IntentFilter("com.example.nu1.barakataala.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.example.nu1.barakataala.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.example.nu1.barakataala.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered before the service is started, so a broadcast sent
            // straight away is not missed.
            broadcastManager.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    // ERROR is not matched against the location, so an error broadcast for any
                    // download ends this lookup.
                    if ("com.example.nu1.barakataala.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                        // A failed download carries its message in FILE.
                        broadcastManager.unregisterReceiver(this);
                        callback.onError(intent.getStringExtra("com.example.nu1.barakataala.extra.FILE"), -1);
                    } else if (location.equals(intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI"))) {
                        // Unregistering before the callback means this receiver answers at most
                        // once.
                        broadcastManager.unregisterReceiver(this);
                        callback.onTrackResult(new TrackResult(intent.getStringExtra("com.example.nu1.barakataala.extra.TO_PATH")));
                    }
                }
            }, filter);
            Intent download = new Intent("com.example.nu1.barakataala.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
            download.putExtra("com.example.nu1.barakataala.extra.FROM_URI", location);
            context.startService(download);
        } else if (new File(location).exists()) {
            callback.onTrackResult(new TrackResult(location));
        } else {
            callback.onError(context.getString(R.string.file_not_found, location), -3);
        }
    }
}
