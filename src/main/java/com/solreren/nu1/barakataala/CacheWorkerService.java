package com.solreren.nu1.barakataala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The audio cache's worker services: each handles its requests on its worker thread, ends the
 * request under way as CANCELLED once stopped, and answers AudioCacheService through local
 * broadcasts ("com.example.nu1.barakataala.<name>.broadcast.<result>") that carry the request's
 * extras.
 */
abstract class CacheWorkerService extends IntentService {
    private final String name;
    volatile boolean stopped;

    CacheWorkerService(String name) {
        super(name);
        this.name = name;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    Intent reply(Intent request, String result) {
        return new Intent("com.example.nu1.barakataala." + name + ".broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    void broadcast(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Reads the cache file; a missing one throws FileNotFoundException.
     */
    AudioCacheMap readMap(String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            return AudioCacheMap.read(in);
        }
    }

    void writeMap(AudioCacheMap map, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.write(out);
        }
    }
}
