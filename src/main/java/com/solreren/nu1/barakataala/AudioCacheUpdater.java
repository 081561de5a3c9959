package com.solreren.nu1.barakataala;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME's map (the registered one, else the file's, else a
 * new one) and the file is written. The outcome is broadcast with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends CacheWorkerService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.example.nu1.barakataala.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.nu1.barakataala.extra.KEY");
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        map = readMap(filename);
                    } catch (FileNotFoundException ex) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, intent.getStringExtra("com.example.nu1.barakataala.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                writeMap(map, filename);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        broadcast(reply(intent, result));
    }
}
