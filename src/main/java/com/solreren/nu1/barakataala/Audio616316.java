/*
 * Lists the current playlist's tracks: showTracks reads the playlist manager's static current
 * playlist, and every playlist broadcast redraws the list. onCreate registers the receiver, binds
 * the cache service and starts a load only when no playlist is set; onDestroy undoes both and
 * clears the handler queue. A tap resolves the item through TrackLookup, and PlayTrackCallback
 * then calls playTrack, which starts AudioService with the file path and the track's index. A long
 * press shows progress dialog 3, arms a timeout and reads the file's tags on a worker thread. The
 * info fields and the static helpers taking the activity as outer hold the state that the callback
 * classes change.
 */
package com.solreren.nu1.barakataala;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The main screen: the current playlist's tracks. A tap plays a track, a long press shows its
 * info (dialog 2, with dialog 3 as progress while the info is read).
 */
public class Audio616316 extends ListActivity {
    /**
     * Name of the playlist file that is loaded, and that the default playlist is saved under on
     * first start.
     */
    private static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Cache file the cache service switches to once it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache";
    /**
     * If no info has arrived after ten seconds, TrackInfoUnavailable runs.
     */
    private static final long TRACK_INFO_TIME_LIMIT_MILLIS = 10000;

    /**
     * PlayTrackCallback sets this for error codes -3 and -1; onResume shows it as a toast and
     * clears it, so each message appears once.
     */
    String trackErrorMessage;
    /**
     * buildInfoText joins these six fields in this order.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean infoDialogRequested;

    /**
     * Message of dialog 2, read only when onCreateDialog builds the dialog.
     */
    private String infoText = "";
    /**
     * The timeout that showTrackInfo armed most recently, kept so that cancelInfoTimeout can take
     * it off the queue.
     */
    private Runnable pendingInfoTimeout;
    /**
     * Bound to the main looper, so the timeout and the results posted from the worker thread run
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TrackLookup trackLookup;
    /**
     * Null until onServiceConnected and again after a disconnect; showTrackInfo checks for null
     * before using it.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a NOT_LOADED broadcast whose status is NOT_FOUND seeds the default playlist;
            // every other action that gets here just refreshes the list.
            if ("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())
                    && PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra("com.example.nu1.barakataala.PlaylistManager.extra.STATUS"))) {
                // First start: the default playlist becomes the current one and is saved.
                Audio616316_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
                // Asks the manager to fill the new playlist from the four string-array resources
                // and then save it under PLAYLIST_FILENAME.
                Intent expand = new Intent("com.example.nu1.barakataala.Audio616316.PlaylistManager.action.EXPAND", null, Audio616316.this, Audio616316_PlaylistManager.class);
                expand.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
                expand.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
                expand.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                expand.putExtra("com.example.nu1.barakataala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(expand);
            }
            showTracks();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked, so any other binder type fails here with a
            // ClassCastException.
            cacheService = ((SoundboardBinder<AudioCacheService>) binder).getService();
            cacheService.switchTo(AUDIO_CACHE_FILENAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackLookup = new TrackLookup(this);
        // Listens for the loaded, expanded and not-loaded playlist broadcasts, which are sent
        // through the local broadcast manager.
        IntentFilter filter = new IntentFilter("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.example.nu1.barakataala.Audio616316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE starts the cache service if it is not running; cacheService stays null
        // until the connection arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so onListItemClick does not also fire.
                showTrackInfo((AudioItem) parent.getItemAtPosition(position));
                return true;
            }
        });
        // Shows whatever playlist is current, which may be none. A load is started only when
        // nothing is in memory, so a playlist that is already set is not read again.
        showTracks();
        if (Audio616316_PlaylistManager.getCurrentPlaylist() == null) {
            startService(Audio616316_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (trackErrorMessage != null) {
            Toast.makeText(this, trackErrorMessage, Toast.LENGTH_LONG).show();
            trackErrorMessage = null;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // TrackLookup resolves the item; PlayTrackCallback either plays the result or keeps the
        // error.
        AudioItem item = (AudioItem) list.getItemAtPosition(position);
        trackLookup.lookup(item, new PlayTrackCallback(this, item));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info message and id 3 is the progress spinner. The activity caches each
        // dialog once it is built, which is why the text is fixed until removeInfoDialog runs.
        if (id == 2) {
            return new AlertDialog.Builder(this).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    private void showTracks() {
        Playlist playlist = Audio616316_PlaylistManager.getCurrentPlaylist();
        // With no playlist yet, an empty list keeps the adapter non-null.
        setListAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1, playlist != null ? playlist.tracks : new ArrayList<AudioItem>()));
    }

    /**
     * Reads the tags of the track's local file (downloaded in the cache, or a local path) on a
     * background thread; TrackInfoUnavailable reports a read that does not end within the time
     * limit.
     */
    private void showTrackInfo(final AudioItem item) {
        // The spinner and the timeout come first, so even the no-metadata path below runs with
        // both set up.
        showDialog(3);
        final Runnable timeout = new TrackInfoUnavailable(this);
        pendingInfoTimeout = timeout;
        handler.postDelayed(timeout, TRACK_INFO_TIME_LIMIT_MILLIS);
        String path = item.location;
        // A remote location is usable only once the cache has fully downloaded it. A URI that is
        // still downloading, or a cache that is not yet bound, yields null and falls through to
        // ShowInfoWithoutMetadata.
        if (TrackLookup.isRemote(path)) {
            path = cacheService != null && cacheService.isDownloaded(path) ? cacheService.getPath(path) : null;
        }
        if (path == null) {
            handler.post(new ShowInfoWithoutMetadata(this, item));
            return;
        }
        final String file = path;
        // The tags are read off the UI thread; only the result is posted back through the handler.
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file);
                // extractMetadata returns null for a tag the file lacks, so any of the three
                // values may be null.
                final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                handler.post(() -> new ShowMetadataCallback(this, item).onMetadata(info));
            } catch (RuntimeException ex) {
                handler.removeCallbacks(timeout);
                handler.post(timeout);
            } finally {
                try {
                    // release is declared to throw IOException, so it needs its own catch inside
                    // finally.
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Plays the resolved file; the track's index becomes the position of the player's playlist.
     */
    static void playTrack(Audio616316 outer, AudioItem item, TrackResult trackResult) {
        Intent play = new Intent("com.example.nu1.barakataala.AudioService.action.PLAY", null, outer, AudioService.class);
        play.putExtra("com.example.nu1.barakataala.extra.PATH", trackResult.path);
        Playlist playlist = Audio616316_PlaylistManager.getCurrentPlaylist();
        // With no current playlist, no POSITION is sent and AudioService keeps its own position.
        if (playlist != null) {
            play.putExtra("com.example.nu1.barakataala.extra.POSITION", playlist.tracks.indexOf(item));
        }
        outer.startService(play);
    }

    /**
     * Builds dialog 2's text: the title, artist, album, year, comment and location, a line each,
     * leaving out those that are empty.
     */
    static void buildInfoText(Audio616316 outer) {
        StringBuilder text = new StringBuilder();
        // Example: title "Song", artist null, album "" and year "1999" give "Song\n1999".
        for (String field : new String[]{outer.infoTitle, outer.infoArtist, outer.infoAlbum, outer.infoYear, outer.infoComment, outer.infoLocation}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        outer.infoText = text.toString();
    }

    /**
     * Takes the pending time limit (TrackInfoUnavailable) off the queue.
     */
    static void cancelInfoTimeout(Audio616316 outer) {
        // The null check makes a second call harmless.
        if (outer.pendingInfoTimeout != null) {
            outer.handler.removeCallbacks(outer.pendingInfoTimeout);
            outer.pendingInfoTimeout = null;
        }
    }

    /**
     * Removes dialog 2 so that showDialog(2) builds it anew with the current text.
     */
    static void removeInfoDialog(Audio616316 outer) {
        // Drops the cached instance so the next showDialog(2) calls onCreateDialog again.
        outer.removeDialog(2);
    }
}
