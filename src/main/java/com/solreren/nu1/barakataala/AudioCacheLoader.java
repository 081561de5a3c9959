package com.solreren.nu1.barakataala;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it with AudioCacheService and
 * broadcasts the outcome with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends CacheWorkerService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap map = readMap(filename);
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        broadcast(reply(intent, result));
    }
}
