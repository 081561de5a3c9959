/*
 * Plays one local file at a time, building a fresh MediaPlayer for each PLAY request after
 * releasing the previous one. The playlist it follows is a static volatile field that
 * onPlaylistLoaded or onPlaylistExpanded replace. A PLAY request sets that playlist's position
 * from POSITION, keeping the old position when the extra is absent. Binding returns null, and
 * START_NOT_STICKY means the service is not restarted with a null intent after being killed.
 */
package com.solreren.nu1.barakataala;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track's local file (PATH) and keeps the playlist that the player follows, whose
 * position becomes the track's index (POSITION).
 */
public class AudioService extends Service {
    private static volatile Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.example.nu1.barakataala.AudioService.action.PLAY".equals(intent.getAction())) {
            // Reads the volatile field once, so a replacement on another thread cannot split the
            // null check from the use.
            Playlist current = playlist;
            if (current != null) {
                current.position = intent.getIntExtra("com.example.nu1.barakataala.extra.POSITION", current.position);
            }
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra("com.example.nu1.barakataala.extra.PATH"));
                player.prepare();
                player.start();
            } catch (IOException ex) {
                // A file that fails to open leaves no player, so onDestroy does not release it
                // twice.
                ex.printStackTrace();
                player.release();
                player = null;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
