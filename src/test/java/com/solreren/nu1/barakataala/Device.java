package com.solreren.nu1.barakataala;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric, as a device would after a fresh start of
 * the app's process: external storage is mounted, MediaPlayer knows every file it is given, and
 * each service that the app starts or binds is created once per class and handed its intents.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    /** Every data source that a MediaPlayer was given. */
    final List<DataSource> played = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric records the app's bindService among the started services, too. */
    private final Intent bind = new Intent(app, AudioCacheService.class);
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private int startId;

    Device() {
        try {
            // A new process: no broadcast manager, playlist or cache map of an earlier one.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        Audio616316_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        AudioCacheService.registerMap("audio_cache", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        ShadowPausedAsyncTask.overrideExecutor(background);
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service(AudioCacheService.class).onBind(bind));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        return services.computeIfAbsent(type, c -> Robolectric.buildService(type).create());
    }

    /** Hands the next started service its intent (a bind is not a start); false when none is waiting. */
    boolean startNext() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        if (!intent.filterEquals(bind)) {
            controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).withIntent(intent).startCommand(0, ++startId);
        }
        return true;
    }

    /**
     * Runs what the app set going until all is quiet: started services, their worker threads,
     * background tasks and the main looper.
     */
    void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            while (startNext()) {
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            background.submit(() -> { }).get();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
        }
    }

    /** Settles until the condition holds, for work on threads of the app's own. */
    void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            settle();
        }
    }
}
