/*
 * Drives AudioCacheService under Robolectric against an HTTP server on the loopback address, which
 * serves the same body at /song.mp3 as audio and at /page.mp3 as HTML. A receiver collects every
 * AudioCache broadcast in order and, on each progress broadcast, keeps the latest download
 * notification. Tests send commands as intents or call the service directly, then Device.settle
 * runs started services, worker loopers and the main looper until all is quiet. Assertions then
 * check broadcasts, the cache map, files on disk and whether the service left the foreground.
 * Helpers write and read cache-map files in AudioCacheMap's own format.
 */
package com.solreren.nu1.barakataala;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes build the full action and extra names, for example CAST + "ERROR" or X +
     * "FILE".
     */
    private static final String P = "com.example.nu1.barakataala.";
    private static final String CAST = P + "AudioCache.broadcast.";
    private static final String X = P + "extra.";
    /**
     * Eleven characters repeated 99 times give a 1089-byte body, which is not valid audio.
     */
    private static final byte[] BODY = "not a song ".repeat(99).getBytes();
    private Device device;
    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * The port is appended once the server has bound, so each URL is host + port + path.
     */
    private final String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
    private String song;
    private final List<Intent> got = new ArrayList<>();
    private Notification progress;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        app = device.app;
        service = device.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        // STATUS_CHANGE is collected so that per-file status can be checked; events() later
        // filters it out.
        for (String name : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
            filter.addAction(CAST + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getAction().startsWith(CAST)) {
                    // Every cache broadcast is kept in arrival order.
                    got.add(intent);
                } else {
                    // the service heard it first and showed the progress
                    progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        // Port 0 lets the system choose a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        for (String[] page : new String[][]{{"/song.mp3", "audio/mpeg"}, {"/page.mp3", "text/html; charset=utf-8"}}) {
            server.createContext(page[0], ex -> {
                ex.getResponseHeaders().set("Content-Type", page[1]);
                // The Content-Length equals the body length, which the notification's progress
                // maximum is expected to match.
                ex.sendResponseHeaders(200, BODY.length);
                ex.getResponseBody().write(BODY);
                ex.close();
            });
        }
        server.start();
        song = host + server.getAddress().getPort() + "/song.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesIntoCacheAndTellsClients() throws Exception {
        open();
        // AUTOPLAY with a pending intent should make the service send that broadcast once the file
        // is ready, which autoplayed() checks.
        app.startService(command("DOWNLOAD", song).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()));
        device.settle();
        // Only these three cache events occur, in this order, after STATUS_CHANGE is filtered out.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), events());
        // The status extras for this file run from QUEUED to DOWNLOADING to DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), got.stream().filter(i -> song.equals(i.getStringExtra(X + "FILE"))).map(i -> i.getStringExtra(X + "STATUS")).toList());
        String path = extra("DOWNLOADED", "TO_PATH");
        assertEquals(song, extra("DOWNLOADED", "FROM_URI"));
        // The downloaded file lands directly in the cache map's directory.
        assertEquals(service.cacheMap.getDirectory(), new File(path).getParent());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(song));
        assertEquals(path, service.getPath(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).status);
        assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertTrue(autoplayed());
        got.clear();
        // A second request for a cached URI still returns true, but answers with ALREADY_IN_CACHE
        // and does not download again.
        assertTrue(service.requestDownload(song));
        device.settle();
        assertFalse(events().contains("DOWNLOADING"));
        assertEquals(path, extra("ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failingFetchesEndInError() throws Exception {
        open();
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // There are three failures: a path the server does not serve, a refused connection, and an
        // HTML content type; each error message must contain the paired text.
        String[][] fetches = {{song.replace("song", "none"), "404"}, {host + socket.getLocalPort() + "/a.mp3", "ConnectException"}, {song.replace("song", "page"), "text/html"}};
        for (String[] fetch : fetches) {
            got.clear();
            app.startService(command("DOWNLOAD", fetch[0]));
            device.settle();
            assertTrue(fetch[1], extra("ERROR", "FILE").contains(fetch[1]));
            assertEquals(CacheItem.Status.ERROR, service.getItem(fetch[0]).status);
            // A failed fetch is neither marked downloaded nor left on disk as a partial file.
            assertFalse(service.isDownloaded(fetch[0]) || new File(service.getPath(fetch[0])).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
        // Without storage no fetch starts, and the service leaves the foreground at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // The service refuses the request.
        assertFalse(service.requestDownload(song));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        open();
        service.requestDownload(song);
        device.settle();
        // The path is taken while the entry is still downloaded, so its removal can be checked
        // afterwards.
        String path = service.getPath(song);
        app.startService(command("DELETE", song));
        device.settle();
        assertFalse(new File(path).exists());
        assertEquals(path, extra("DELETED", "TO_PATH"));
        assertFalse(service.isDownloaded(song));
    }

    @Test
    public void saveCacheWritesTheMap() throws Exception {
        open();
        service.requestDownload(song);
        device.settle();
        // The download alone has already written the map to the audio_cache file.
        assertTrue(read("audio_cache").isDownloaded(song));
        got.clear();
        // With nothing changed since that save, ONLY_IF_CHANGED writes nothing and sends no
        // broadcast.
        app.startService(command("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true));
        device.settle();
        assertTrue(got.isEmpty());
        Thread.sleep(5); // changes are told from saves by the millisecond
        app.startService(command("DELETE", song));
        device.settle();
        app.startService(command("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true));
        device.settle();
        // The DELETE counts as a change, so this save happens and names its file.
        assertEquals("audio_cache", extra("SAVED", "FILENAME"));
        assertFalse(read("audio_cache").isDownloaded(song));
        got.clear();
        // Without the flag, the save runs even with no file present; the entry remains in the map
        // after DELETE, just not downloaded.
        app.deleteFile("audio_cache");
        app.startService(command("SAVE_CACHE", null));
        device.settle();
        assertEquals(List.of("SAVED"), events());
        assertTrue(read("audio_cache").contains(song));
    }

    @Test
    public void loadReadsSavedMapBack() throws Exception {
        String a = "http://x/a", b = "http://x/b";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(a, "/c/0.mp3");
        saved.setDownloaded(a, true);
        saved.setPath(b, "/c/1.mp3");
        write("audio_cache", saved);
        // Switching to a saved name loads it, so the entry for b has a path but is not downloaded.
        service.switchTo("audio_cache", false);
        device.settle();
        assertEquals("audio_cache", extra("LOADED", "FILENAME"));
        assertEquals("/c/0.mp3", service.getPath(a));
        assertEquals("/c/1.mp3", service.getPath(b));
        assertTrue(service.isDownloaded(a) && !service.isDownloaded(b));
        got.clear();
        // Loading a file that does not exist yields only an ERROR broadcast.
        app.startService(command("LOAD_CACHE", null).putExtra(X + "FILENAME", "gone"));
        device.settle();
        assertEquals(List.of("ERROR"), events());
    }

    @Test
    public void mergeLoadFoldsOtherCacheIn() throws Exception {
        open();
        service.requestDownload(song);
        device.settle();
        String old = "http://x/old";
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(old, "/c/old.mp3");
        other.setDownloaded(old, true);
        write("old_cache", other);
        // With MERGE_AND_DELETE, AudioCacheLoader folds the file's entries into the current map,
        // keeps the existing ones, and deletes the file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old_cache").putExtra(X + "MERGE_AND_DELETE", true));
        device.settle();
        assertEquals("old_cache", extra("LOADED", "FILENAME"));
        assertTrue(service.isDownloaded(old) && service.isDownloaded(song));
        assertEquals("/c/old.mp3", service.getPath(old));
        assertFalse(app.getFileStreamPath("old_cache").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old_cache"));
    }

    @Test
    public void downloadForOtherCacheGoesThroughUpdater() throws Exception {
        service.switchTo("a", false);
        // The download is queued against map "a" and the service switches to "b" before settling,
        // yet the result is still written to a's saved file.
        service.download(song, false, true, autoplay());
        service.switchTo("b", false);
        device.settle();
        assertEquals(song, extra("DOWNLOADED", "FROM_URI"));
        assertTrue(read("a").isDownloaded(song));
        assertEquals(extra("DOWNLOADED", "TO_PATH"), read("a").getPath(song));
        assertTrue(autoplayed());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private Intent command(String action, String uri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // SAVE_CACHE and LOAD_CACHE pass null, so they carry no FROM_URI extra.
        return uri != null ? intent.putExtra(X + "FROM_URI", uri) : intent;
    }

    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(app, 0, new Intent("some.action"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplayed() {
        // The shadow records broadcasts that the app sends, including one sent through the pending
        // intent.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "some.action".equals(i.getAction()));
    }

    /**
     * Opens the default map, then drops the broadcasts from that load so tests see only their own
     * events.
     */
    private void open() throws Exception {
        service.switchTo("audio_cache", false);
        device.settle();
        got.clear();
    }

    private String extra(String event, String name) {
        // Takes the first broadcast of that event; get() throws if there is none, which fails the
        // test.
        return got.stream().filter(i -> i.getAction().equals(CAST + event)).findFirst().get().getStringExtra(X + name);
    }

    private List<String> events() {
        // Strips the common prefix, leaving names such as "SAVED", and drops the per-file status
        // broadcasts.
        return got.stream().map(i -> i.getAction().substring(CAST.length())).filter(n -> !n.equals("STATUS_CHANGE")).toList();
    }

    /**
     * The helper writes files in the same format the service reads, so tests can prepare maps
     * without the service.
     */
    private void write(String name, AudioCacheMap map) throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(name, Context.MODE_PRIVATE))) {
            map.write(out);
        }
    }

    private AudioCacheMap read(String name) throws Exception {
        try (DataInputStream in = new DataInputStream(app.openFileInput(name))) {
            return AudioCacheMap.read(in);
        }
    }
}
