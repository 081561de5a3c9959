/*
 * Sends start-service intents to Audio616316_PlaylistManager, then checks the local broadcasts it
 * sends back, the status it stores, its current playlist and the playlist AudioService plays. A
 * receiver registered before each test flattens every broadcast into one string in heard. The
 * playlist helper installs a track list whose toArray and iterator record, in during, what the
 * status queries say when called off the main looper. run starts the service and settles the
 * device before anything is checked.
 */
package com.solreren.nu1.barakataala;

import static com.solreren.nu1.barakataala.Audio616316_PlaylistManager.*;
import static com.solreren.nu1.barakataala.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The app's requests to {@link Audio616316_PlaylistManager}: its broadcasts, the current playlist,
 * the stored status and the playlist that {@link AudioService} plays.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this fixed prefix, while action names are built from getPrefix().
     */
    private static final String EXTRA = "com.example.nu1.barakataala.PlaylistManager.extra.";
    private Device device;
    private Application app;
    /** The broadcasts: action, STATUS, FILENAME, PLAYLIST_ID (those sent). */
    private final List<String> heard = new ArrayList<>();
    /** What getStatus and the three is... said while the manager's worker read the tracks. */
    private final List<String> during = new ArrayList<>();

    @Before
    public void start() {
        device = new Device();
        app = device.app;
        IntentFilter filter = new IntentFilter();
        // One action for each broadcast kind, each under getPrefix() plus broadcast.
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(getPrefix() + "broadcast." + name);
        }
        // An intent matches only if the filter lists all of its categories, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is cut to its last dot-separated part and missing extras drop out:
                // PLAYLIST_LOADED with FILENAME walks and PLAYLIST_ID p1 becomes "PLAYLIST_LOADED
                // walks p1", while an empty FILENAME leaves a trailing space, as in "ERROR
                // ERROR_LOADING ".
                heard.add((intent.getAction().replaceAll(".*\\.", "") + " " + intent.getStringExtra(EXTRA + "STATUS")
                        + " " + intent.getStringExtra(EXTRA + "FILENAME") + " " + intent.getStringExtra(EXTRA + "PLAYLIST_ID")).replace(" null", ""));
            }
        }, filter);
    }

    @Test
    public void savedPlaylistLoadsBackForAppAndPlayer() throws Exception {
        Playlist saved = playlist();
        run(save());
        // Saving read the tracks off the main looper once, under status SAVING, with only the
        // saving-or-expanding query true.
        assertEquals("[SAVING false false true]", during.toString());
        // With the current playlist cleared, only the load can bring it back.
        setCurrentPlaylist(null);
        run(load("walks"));
        assertEquals("[PLAYLIST_SAVED walks, PLAYLIST_LOADED walks p1]", heard.toString());
        assertEquals(FRESH, getStatus(app));
        Playlist loaded = getCurrentPlaylist();
        // The loaded playlist matches the saved one field for field, order and options included.
        assertEquals(describe(saved), describe(loaded));
        // The loaded playlist's position moves when AudioService plays, so the player follows that
        // same playlist.
        play(1);
        assertEquals(1, loaded.position);
    }

    @Test
    public void loadRefusesMissingAndStaleFiles() throws Exception {
        // A file never saved gives NOT_FOUND.
        run(load("none"));
        Playlist current = playlist();
        run(save());
        // Sleeps past the 5 ms age limit given next, so the saved file counts as STALE.
        Thread.sleep(20);
        run(load("walks").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND none, PLAYLIST_SAVED walks, PLAYLIST_NOT_LOADED STALE walks]", heard.toString());
        assertEquals(STALE, getStatus(app));
        // A refused load leaves the same current playlist instance in place.
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void requestsWithoutTheirInputAreErrors() throws Exception {
        // Each request lacks an input it needs; the load gets an empty file name.
        run(load(""));
        run(expand());
        // A current playlist is set first, so only the missing FILENAME can fail the save.
        playlist();
        run(intent("SAVE"));
        assertEquals("[ERROR ERROR_LOADING , ERROR ERROR_EXPANDING, ERROR ERROR_SAVING]", heard.toString());
    }

    @Test
    public void expandAppendsTheArraysForAppAndPlayerAndSaves() throws Exception {
        String before = describe(playlist());
        // SAVE_AFTER_EXPANDING makes the expansion also save to walks, giving two broadcasts.
        run(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "walks"));
        // While the worker read the tracks, all three queries reported true.
        assertEquals("[EXPANDING true true true]", during.toString());
        assertEquals("[PLAYLIST_EXPANDED p1, PLAYLIST_SAVED walks]", heard.toString());
        assertEquals(SAVED, getStatus(app));
        Playlist expanded = getCurrentPlaylist();
        String after = describe(expanded);
        // The two resource tracks are appended and their indexes 3 and 4 go to the end of the
        // order; id, name, position and options stay as they were.
        assertEquals(before.replace("[2, 0, 1]", "[2, 0, 1, 3, 4]") + " http://localhost:8000/morning.mp3|Morning|The first track|audio/mpeg"
                + " http://localhost:8000/evening.mp3|Evening|The second track|audio/mpeg", after);
        // Playing index 4, an appended track, works only because AudioService now follows the
        // expanded playlist.
        play(4);
        assertEquals(4, expanded.position);
        // Reloading walks gives back the expanded playlist unchanged.
        run(load("walks"));
        assertEquals(after, describe(getCurrentPlaylist()));
    }

    @Test
    public void cancelEndsTheLoadAndTheExpansionThatFollow() throws Exception {
        Playlist current = playlist();
        run(save());
        // CANCEL is sent first, and the load and expansion sent after it both end as cancelled.
        run(intent("CANCEL"));
        run(load("walks"));
        run(expand());
        assertEquals("[PLAYLIST_SAVED walks, ERROR CANCELLED_LOADING walks, ERROR CANCELLED_EXPANDING p1]", heard.toString());
        assertEquals(CANCELLED_EXPANDING, getStatus(app));
        // After the cancels, the current playlist is still the same instance as before.
        assertSame(current, getCurrentPlaylist());
    }

    /** The current playlist: three tracks, the third playing, played in the order 3, 1, 2. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Walks").addTracks(new String[] {"/a.mp3", "/b.mp3", "/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"audio/mpeg", "audio/ogg", "audio/wav"});
        expander.position = 2;
        expander.order = new int[] {2, 0, 1};
        expander.options = 5;
        // The track list is swapped for a copy whose toArray and iterator call note, so any read
        // of the tracks leaves a trace.
        expander.tracks = new ArrayList<AudioItem>(expander.tracks) {
            @Override
            public Object[] toArray() {
                note();
                return super.toArray();
            }

            @Override
            public Iterator<AudioItem> iterator() {
                note();
                return super.iterator();
            }
        };
        setCurrentPlaylist(expander.build());
        return getCurrentPlaylist();
    }

    private void note() {
        // Only reads off the main looper are noted, so the test's own describe calls add nothing
        // to during.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            during.add(getStatus(app) + " " + isExpanding(app) + " " + isLoadingOrExpanding(app) + " " + isSavingOrExpanding(app));
        }
    }

    private static String describe(Playlist playlist) {
        // The playlist's id, name, position, options and order, then
        // location|title|description|type for each track.
        String text = playlist.id + " " + playlist.name + " " + playlist.position + " " + playlist.options + " " + Arrays.toString(playlist.order);
        for (AudioItem track : playlist.tracks) {
            text += " " + track.location + "|" + track.title + "|" + track.description + "|" + track.type;
        }
        return text;
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class, with the action under getPrefix() plus action.
        return new Intent(getPrefix() + "action." + action, null, app, Audio616316_PlaylistManager.class);
    }

    private Intent expand() {
        // The four parallel arrays come from app resources; the expand test shows they hold two
        // tracks.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private Intent save() {
        return intent("SAVE").putExtra(EXTRA + "FILENAME", "walks");
    }

    private Intent load(String filename) {
        // createLoadIntent builds the load request; the error test passes it an empty name.
        return createLoadIntent(app, filename);
    }

    private void run(Intent intent) throws Exception {
        app.startService(intent);
        device.settle();
    }

    /** Has AudioService play a track; the playlist it follows then has that position. */
    private void play(int position) throws Exception {
        // AudioService's extras use their own prefix, not EXTRA; the path is fixed and only the
        // position varies.
        run(new Intent("com.example.nu1.barakataala.AudioService.action.PLAY", null, app, AudioService.class)
                .putExtra("com.example.nu1.barakataala.extra.PATH", "/a.mp3").putExtra("com.example.nu1.barakataala.extra.POSITION", position));
    }
}
