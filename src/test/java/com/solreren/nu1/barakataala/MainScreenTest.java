/*
 * Drives the Audio616316 screen through Robolectric and checks four things: its list rows, what a
 * tap plays, the errors it toasts on resume and the info a long press brings. Each test gets a
 * fresh loopback HTTP server, which is stopped afterwards. Each test either builds the screen bare
 * or calls launch, which first sets the current playlist and hands it to AudioService.
 * device.settle() comes between an action and the checks on its result. The helpers read the rows,
 * catch the long toast from the next pause and resume, and wait out progress dialog 3 before
 * reading info dialog 2.
 */
package com.solreren.nu1.barakataala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen as a user meets it: the rows it shows, a tap that plays, the errors it keeps for
 * later, and a long press that shows a track's info.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The five bytes served for a.mp3; the tap test compares the cached file with them byte for
     * byte.
     */
    private static final byte[] SOUND = {1, 2, 3, 4, 5};
    /**
     * Set in setUp for each test; the first test replaces it again before its second build, and
     * the tests read its app, played list and services.
     */
    private Device device;
    private HttpServer server;
    /** The loopback server's address; it serves a.mp3 and answers 404 to any other path. */
    private String base;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // Port 0 lets the system choose a free port, read back when base is built; backlog 0 asks
        // for the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Giving the length up front sends a fixed Content-Length of 5 rather than a chunked
            // body.
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            // Closing ends the exchange and releases its connection.
            exchange.close();
        });
        server.start();
        // getHostAddress gives the numeric loopback address, and the trailing slash lets tests
        // append a file name directly.
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once, so the next test starts its own on a new port.
        server.stop(0);
    }

    @Test
    public void firstStartShowsTheDefaultPlaylistAndSavesItForTheNextStart() throws Exception {
        // setup() takes the activity through create, start and resume before the first settle.
        Audio616316 screen = Robolectric.buildActivity(Audio616316.class).setup().get();
        device.settle();
        assertEquals("audio_cache", device.service(AudioCacheService.class).currentFileName);
        assertEquals(Arrays.asList("Morning", "Evening"), rows(screen));

        // A new Device before the second build must bring back the same rows, and the manager's
        // stored status must then read FRESH.
        device = new Device();
        screen = Robolectric.buildActivity(Audio616316.class).setup().get();
        device.settle();
        assertEquals(Arrays.asList("Morning", "Evening"), rows(screen));
        assertEquals(PlaylistStatus.FRESH, Audio616316_PlaylistManager.getStatus(device.app));
    }

    @Test
    public void tapDownloadsThenPlaysTheTrack() throws Exception {
        String url = base + "a.mp3";
        // Row T0 is b.mp3, which would get a 404; the tap below goes to row T1, a.mp3.
        Audio616316 screen = launch(base + "b.mp3", url).get();
        assertEquals(Arrays.asList("T0", "T1"), rows(screen));

        // No row view is passed; position and id are both 1.
        screen.getListView().performItemClick(null, 1, 1);
        device.settle();
        // played holds exactly one data source, the cache path for the URL, so playback used the
        // downloaded copy rather than the URL.
        String path = device.service(AudioCacheService.class).getPath(url);
        assertEquals(Arrays.asList(DataSource.toDataSource(path)), device.played);
        assertArrayEquals(SOUND, Files.readAllBytes(Paths.get(path)));
        // The current playlist's position follows the tapped row.
        assertEquals(1, Audio616316_PlaylistManager.getCurrentPlaylist().position);
    }

    @Test
    public void failedLookupIsToastedOnceWhenTheScreenNextResumes() throws Exception {
        // A path the test never creates, so looking it up fails.
        String gone = new File(device.app.getFilesDir(), "gone.mp3").getPath();
        ActivityController<Audio616316> screen = launch(gone, base + "missing.mp3");

        // With storage unmounted, the tap on the local row fails with storage_unavailable rather
        // than file_not_found.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        screen.get().getListView().performItemClick(null, 0, 0);
        device.settle();
        // No toast yet: the error waits for the screen's next resume.
        assertEquals("kept for later", 0, ShadowToast.shownToastCount());
        assertEquals(screen.get().getString(R.string.storage_unavailable), errorOnResume(screen));
        // A further pause and resume shows nothing new, so a kept error is dropped after one
        // showing.
        screen.pause().resume();
        assertEquals("cleared once shown", 1, ShadowToast.shownToastCount());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.get().getListView().performItemClick(null, 0, 0);
        // Once mounted, the same row reports file_not_found with the path formatted in;
        // errorOnResume does the settling here.
        assertEquals(screen.get().getString(R.string.file_not_found, gone), errorOnResume(screen));

        screen.get().getListView().performItemClick(null, 1, 1);
        // The remote row reports the server's status line, and after all three failures nothing
        // has been played.
        assertEquals("HTTP 404 Not Found", errorOnResume(screen));
        assertTrue(device.played.isEmpty());
    }

    @Test
    public void longPressShowsTheTrackInfoOrSaysItCannot() throws Exception {
        String tagged = new File(device.app.getFilesDir(), "tagged.mp3").getPath();
        String broken = new File(device.app.getFilesDir(), "broken.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        // Reading broken's metadata throws, and the screen must turn that into a toast instead of
        // an info dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        Audio616316 screen = launch(tagged, base + "a.mp3", broken).get();

        // The info lines are title, artist, album, year and location; the remote a.mp3 has no
        // metadata registered and shows only title and location.
        assertEquals("T0\nArtist\nAlbum\n2001\n" + tagged, info(screen, 0));
        assertEquals("T1\n" + base + "a.mp3", info(screen, 1));

        longPress(screen, 2);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The last dialog shown is still progress dialog 3, so info dialog 2 never opened.
        assertEquals("no info dialog", Integer.valueOf(3), shadowOf(screen).getLastShownDialogId());
    }

    /** Launches the screen on a current playlist of the given locations, titled T0, T1, ... */
    private ActivityController<Audio616316> launch(String... locations) throws Exception {
        // Titles double as descriptions, and every type is audio/mpeg.
        String[] titles = new String[locations.length];
        String[] types = new String[locations.length];
        for (int i = 0; i < locations.length; i++) {
            titles[i] = "T" + i;
            types[i] = "audio/mpeg";
        }
        Playlist playlist = new Playlist.PlaylistExpander("p", "P").addTracks(locations, titles, titles, types).build();
        // As the playlist manager does when a playlist is loaded.
        Audio616316_PlaylistManager.setCurrentPlaylist(playlist);
        // AudioService gets the same playlist, so taps and the player work on what the screen
        // shows.
        AudioService.onPlaylistLoaded(playlist);
        ActivityController<Audio616316> screen = Robolectric.buildActivity(Audio616316.class).setup();
        device.settle();
        return screen;
    }

    private static List<String> rows(Audio616316 screen) {
        // Rows are the adapter items' toString values, in adapter order.
        ListAdapter adapter = screen.getListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    /** The text of the long toast that the screen shows when it next resumes. */
    private String errorOnResume(ActivityController<Audio616316> screen) throws Exception {
        // Settling first lets the error be recorded before the pause and resume show it.
        device.settle();
        int shown = ShadowToast.shownToastCount();
        screen.pause().resume();
        // Exactly one new toast must appear, and it must be long.
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Long-presses a row: dialog 3 shows until the info is read. (Robolectric's removeDialog
     * forgets a dialog without dismissing it.)
     */
    private void longPress(Audio616316 screen, int position) throws Exception {
        ListView list = screen.getListView();
        // The listener is called directly with a null view, and its id equal to the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // device.until returns once the screen no longer holds dialog 3.
        device.until(() -> shadowOf(screen).getDialogById(3) == null);
    }

    /** The message of the info dialog (dialog 2) that a long press brings. */
    private String info(Audio616316 screen, int position) throws Exception {
        longPress(screen, position);
        // Dialog 2 must be the latest shown, after progress dialog 3.
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        return shadowOf(info).getMessage().toString();
    }
}
