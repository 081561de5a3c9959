/*
 * Keeps the audio cache map for the current cache file and drives the background services that
 * download, save, load and update cache files. Work goes out as intents to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Their results come back as local
 * broadcasts to four inner receivers, which update the map, the pending-download set and the
 * active-download counter, and then re-announce results as AudioCache broadcasts. Maps are shared
 * with other components through a static registry keyed by cache file name, which startSave fills
 * before each save starts. While downloads are active the service runs in the foreground with one
 * progress notification, and when none remain it saves the map if a status changed since the last
 * save.
 */
package com.solreren.nu1.barakataala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheController methods below only forward to cacheMap, and they do nothing once
 * onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file that cacheMap belongs to. It is empty until switchTo sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and the downloader receiver
     * compares it with each broadcast to decide whether a download belongs to this map.
     */
    String currentFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * When non-null, it gets every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheController.StatusListener externalListener;
    /**
     * Shared by every instance in the process and created lazily by registerMap, so it is null
     * until the first registration and readers must check for null.
     */
    private static Map<String,AudioCacheMap> sMaps;
    /**
     * Assigned in onCreate. Every broadcast this class sends or receives goes through it, so the
     * events stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Asks AudioCacheUpdater to record a finished download in a cache file that is no longer the
     * current one. Nothing is sent unless all three strings are non-empty.
     */
    private void requestUpdate(String cacheFileName, String key, String outputFile, Intent originReq) {
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && outputFile != null && !outputFile.isEmpty()) {
            Intent startServiceIntent = new Intent("com.example.nu1.barakataala.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (originReq != null) {
                // The originating intent's extras are copied first, which carries AUTOPLAY and
                // AUTOPLAY_INTENT along, and the three putExtra calls below then override any
                // same-named keys.
                startServiceIntent.putExtras(originReq.getExtras());
            }
            startServiceIntent.putExtra("com.example.nu1.barakataala.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            startServiceIntent.putExtra("com.example.nu1.barakataala.extra.KEY", key);
            startServiceIntent.putExtra("com.example.nu1.barakataala.extra.PATH", outputFile);
            // ContextCompat starts the service as a foreground service on Android 8 and later, and
            // with plain startService before that.
            ContextCompat.startForegroundService(this, startServiceIntent);
        }
    }

    /**
     * A null map unregisters the name. A null or empty name is ignored entirely. A later
     * registration under the same name replaces the earlier map.
     */
    public static void registerMap(String cacheFileName, AudioCacheMap map) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (sMaps == null) {
                sMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                sMaps.put(cacheFileName, map);
            } else {
                sMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. The name must be non-null. An empty name, or a name
     * that was never flagged, gives false.
     */
    static boolean isNotFound(Context ctx, String cacheFileName) {
        boolean result = false;
        if (cacheFileName.length() > 0) {
            SharedPreferences settings = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + cacheFileName, false);
            }
        }
        return result;
    }

    /**
     * Sets "notfound_" plus the name to true in the private "AudioCacheService" preferences. apply
     * writes in the background. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context ctx, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences settings = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Runs after the loader read cacheFileName in merge mode. It returns false, and changes
     * nothing, when the name is empty, equals currentFileName, or has no registered map. Example
     * with current "b": after a merge load of "a", the map registered under "a" receives b's
     * entries, becomes the map for "b", file "a" is deleted, "a" is flagged not found, and "a" is
     * dropped from the registry.
     */
    private boolean mergeAndDelete(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(this.currentFileName)) {
            AudioCacheMap other = getMap(cacheFileName);
            if (other != null) {
                // The adopted map needs this service's listeners, otherwise its status changes and
                // delete results would not reach the broadcasts below.
                other.deleteListener = this.deleteListener;
                other.statusListener = this.broadcastListener;
                // The merge is skipped when there is no current map, or when both names already
                // point at the same map object.
                if (other != this.cacheMap && this.cacheMap != null) {
                    other.mergeFrom(this.cacheMap);
                }
                this.cacheMap = other;
                // Registering the merged map under the current name means a later save of
                // currentFileName writes the merged entries.
                registerMap(this.currentFileName, this.cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // which is where the loaded file is expected to be.
                File file = getFileStreamPath(cacheFileName);
                String absFilePath = file.getAbsolutePath();
                if (file.exists()) {
                    // delete present file
                    DeleteFileTask fdel = new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public void onComplete(boolean ok) {
                            // nothing
                        }
                    });
                    fdel.execute(new String[]{absFilePath});
                }
                markNotFound(this, cacheFileName);
                if (sMaps != null) {
                    sMaps.remove(cacheFileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            return sMaps != null ? sMaps.get(cacheFileName) : null;
        }
        return null;
    }

    /**
     * Progress only updates the map entry. No notification or broadcast is sent from here.
     */
    @Override
    public void setProgress(String key, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(key,progress);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(key,status);
        }
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(key,downloaded);
        }
    }

    /**
     * URIs whose download this service started or saw start. It is reset to null whenever it
     * becomes empty, so every check must handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads that have not yet reached onDownloadFinished. The service stays in the
     * foreground while the count is above zero.
     */
    private int activeDownloads;
    /**
     * Name of the load in flight, or empty. startLoad will not start it a second time, and loader
     * CANCELLED, ERROR and FILE_NOT_FOUND broadcasts for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or empty. Saver broadcasts are acted on only when their FILENAME
     * equals it.
     */
    private String savingFileName;
    /**
     * A load that is started once the running save reports any outcome. Each of startLoad, the
     * saver receiver and a matching LOADED clears it.
     */
    private String queuedLoadName = "";
    /**
     * hasChanged compares these two timestamps. Both start at 0, so nothing counts as changed
     * until a status change, load or merge sets lastChangeTime. Only a saver SAVED broadcast sets
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // handles AudioCacheUpdater broadcast events
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * SAVED means the updater recorded a download in another cache file. Autoplay fires first,
         * and a CanceledException is ignored. The download is finished only when its key is still
         * pending, so onDownloadFinished runs at most once per pending key. DOWNLOADED is
         * broadcast in either case. CANCELLED and ERROR only end a pending download and send
         * nothing.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.example.nu1.barakataala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.KEY");
                if (key != null && key.length() > 0) {
                    String absFilePath = intent.getStringExtra("com.example.nu1.barakataala.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.nu1.barakataala.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.nu1.barakataala.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, absFilePath);
                        onDownloadFinished();
                        return;
                    }
                    broadcastDownloaded(key, absFilePath);
                }
            } else if ("com.example.nu1.barakataala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            } else if ("com.example.nu1.barakataala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    onDownloadFinished();
                }
            }
        }
    }

    // handles FileDownloader broadcast events
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.example.nu1.barakataala.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFileName = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("com.example.nu1.barakataala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download seen here is added to the pending set even if this service did
                    // not start it, so the later DOWNLOADED broadcast calls onDownloadFinished for
                    // it.
                    if (isCurrentFileName || cacheMap.contains(key)) {
                        // actual download started
                        String outputFile = intent.getStringExtra("com.example.nu1.barakataala.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPending(key);
                        broadcastDownloading(key, outputFile);
                    }
                }
            }
            // This is a separate if, not an else-if, but the action strings differ, so at most one
            // branch runs.
            if ("com.example.nu1.barakataala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean actualDownload = false;
                    if (isCurrentFileName || cacheMap.contains(key)) {
                        // actual download completed
                        String outputFile = intent.getStringExtra("com.example.nu1.barakataala.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.nu1.barakataala.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.nu1.barakataala.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // Only a download for the current file, or one still pending, counts as
                        // finished. This keeps a second result for the same key from decrementing
                        // the counter again.
                        if (isCurrentFileName || isPending(key)) {
                            actualDownload = true;
                        }
                        removePending(key);
                        broadcastDownloaded(key, outputFile);
                        if (actualDownload) {
                            onDownloadFinished();
                        }
                    }
                    // A download for another cache file is also handed to the updater. Example: a
                    // download starts while "x" is current and ends after a switch to "y". If y's
                    // map contains the key and the key is pending, it is finished here and the
                    // updater records it in "x". The updater's SAVED broadcast then finds the key
                    // no longer pending and only broadcasts DOWNLOADED again.
                    if (!isCurrentFileName) {
                        // hand the result to the updater
                        String absFilePath = intent.getStringExtra("com.example.nu1.barakataala.extra.TO_PATH");
                        requestUpdate(cacheFileName, key, absFilePath, intent);
                    }
                }
            } else if ("com.example.nu1.barakataala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFileName || cacheMap.contains(key)) {
                        // Missing byte-count extras default to 0.
                        long progressBytes = intent.getLongExtra("com.example.nu1.barakataala.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.nu1.barakataala.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String outputFile = intent.getStringExtra("com.example.nu1.barakataala.extra.TO_PATH");
                        if (outputFile != null) {
                            // Example: a TO_PATH of "/data/cache/x.mp3" shows "x.mp3" as the
                            // notification text.
                            filename = fileNameOf(outputFile);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // This uses the same id as startForeground in download(), so it updates
                        // the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.nu1.barakataala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFileName || cacheMap.contains(key)) {
                        // actual download cancelled
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentFileName || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.example.nu1.barakataala.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFileName || cacheMap.contains(key)) {
                        // actual download failed
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String err = intent.getStringExtra("com.example.nu1.barakataala.extra.ERROR_MESSAGE");
                        // A downloader message travels in the FILE extra. Without a message, FILE
                        // is "".
                        if (err != null && err.length() > 0) {
                            broadcastFileError(err);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFileName || isPending(key)) {
                            removePending(key);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    // handles AudioCacheSaver broadcast events
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Any of the three outcomes for the save in flight clears savingFileName, so the same name
         * can be saved again, and then starts a queued load if there is one. Only SAVED records
         * lastSaveTime, which makes hasChanged false until the next change.
         */
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.example.nu1.barakataala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.example.nu1.barakataala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.example.nu1.barakataala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        startLoad(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    // handles AudioCacheLoader broadcast events
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.example.nu1.barakataala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.nu1.barakataala.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // Checks whether this load is still relevant.
                        switchTo(filename, true);
                        // Clearing a matching queued load keeps the saver receiver from starting
                        // the same load again after the next save.
                        if (filename.equals(queuedLoadName)) {
                            queuedLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.nu1.barakataala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.nu1.barakataala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
                // A merge-mode file that is missing is only flagged, so isNotFound reports it from
                // then on. The FILENAME extra may be null here, and markNotFound ignores a null
                // name.
                if (intent.getBooleanExtra("com.example.nu1.barakataala.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.nu1.barakataala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
                // Errors from merge-mode loads are ignored, and loadingFileName is not changed for
                // them.
                if (!intent.getBooleanExtra("com.example.nu1.barakataala.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // Reports the outcome of deleting a cached file.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Every map this service adopts gets this listener. A failure is reported as an ERROR
        // broadcast whose ERROR_MESSAGE is built from R.string.unable_to_delete_file and the file
        // path.
        @Override
        public void onDeleted(String key, String filePath, boolean ok) {
            if (ok) {
                broadcastDeleted(key,filePath);
            } else {
                broadcastDeleteError(key,getString(R.string.unable_to_delete_file,filePath));
            }
        }
    };

    /**
     * Java runs field initializers in textual order. deleteListener is declared above this line,
     * so it is already set when passed here; moved below, it would still be null. The status
     * listener is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Each status change sets lastChangeTime, so hasChanged triggers a save at the next
     * saveIfChanged.
     */
    private AudioCacheController.StatusListener broadcastListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key,status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key,status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new SoundboardBinder built with this service instance.
        return new SoundboardBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later need a notification channel. The id "audio_cache" is the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A fresh map replaces a null map or AudioCacheMap.EMPTY, so the status listener is never
        // attached to EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        this.cacheMap.statusListener = this.broadcastListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.nu1.barakataala.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.nu1.barakataala.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.nu1.barakataala.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.nu1.barakataala.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.nu1.barakataala.FileDownloader.broadcast.ERROR");
            // Every broadcast in this class adds CATEGORY_DEFAULT. An intent matches a filter only
            // when the filter lists every category the intent carries, so each filter lists it
            // too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.nu1.barakataala.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.nu1.barakataala.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.nu1.barakataala.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.nu1.barakataala.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.nu1.barakataala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.nu1.barakataala.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.nu1.barakataala.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
            this.loadingFileName = "";
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.nu1.barakataala.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.nu1.barakataala.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.nu1.barakataala.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, because they use cacheMap and cacheMap is set to
        // null below.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save has to start before cacheMap is nulled. savingFileName was reset just above, so
        // startSave will not skip the current name.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay in the static registry after this service is gone. Detaching the
            // listeners stops it from calling into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /** Handles commands sent to the service via startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This assumes a non-null intent with an action. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.example.nu1.barakataala.AudioCache.action.START")) {
            // we do not want to do anything: we are already created, right?
        } else if (action.equals("com.example.nu1.barakataala.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
            // A missing name defaults to the current file. If both are empty, requestSave gets an
            // empty name and does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.nu1.barakataala.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped when no change happened after the last
            // successful save. Without it, the save always starts.
            if (!onlyIfChanged || hasChanged()) {
                requestSave(filename);
            }
        } else if (action.equals("com.example.nu1.barakataala.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.nu1.barakataala.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // Only a load is started here. The current file is not changed, so a LOADED broadcast
            // for another name is ignored by the loader receiver.
            startLoad(filename);
        } else if (action.equals("com.example.nu1.barakataala.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.example.nu1.barakataala.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.example.nu1.barakataala.extra.OVERWRITE",false);
            boolean autoPlay = intent.getBooleanExtra("com.example.nu1.barakataala.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.nu1.barakataala.extra.AUTOPLAY_INTENT");
            download(intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI"),overwrite,autoPlay,autoplayIntent);
        } else if (action.equals("com.example.nu1.barakataala.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.example.nu1.barakataala.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound. This class leaves onRebind at its default.
        return true;
    }

    // Save our current cacheDir map to the cache file, if it changed since
    // last save.
    private void saveIfChanged() {
        // Both onDestroy and onDownloadFinished (when the last download ends) use this check.
        if (hasChanged()) {
            startSave(this.currentFileName, this.cacheMap);
        }
    }

    private boolean hasChanged() {
        // Example: a status change at 1000 and a save at 900 give true. After a SAVED broadcast at
        // 1200, it gives false until the next change.
        return this.lastChangeTime > this.lastSaveTime;
    }

    void requestSave(String filename) {
        // Unlike saveIfChanged, this saves whether or not anything changed.
        startSave(filename, this.cacheMap);
    }

    /**
     * The saver intent carries only the file name. The map itself is left in the static registry
     * under that name. An empty name, a null map, or a name already being saved starts nothing.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null && !fileName.equals(this.savingFileName)) {
                // Start the AudioCacheSaver
                Intent i = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, map);
                i.putExtra("com.example.nu1.barakataala.extra.FILENAME", fileName);
                this.savingFileName = fileName;
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(this.loadingFileName)) {
                // Start the AudioCacheLoader
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.example.nu1.barakataala.extra.FILENAME", fileName);
                this.loadingFileName = fileName;
                // A plain startService is used here, unlike the foreground start for the saver.
                startService(i);
                if (fileName.equals(this.queuedLoadName)) {
                    this.queuedLoadName = "";
                }
            }
        }
    }

    /**
     * Returns the text after the last '/'. When there is no '/', it falls back to the last
     * backslash.
     * Example: "/a/b/c.mp3" gives "c.mp3". A null path gives "".
     */
    private String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int pos = filePath.lastIndexOf('/');
        if (pos < 0) {
            // Example: "C:\\a\\b.mp3" has no '/', so the backslash gives "b.mp3". A path without
            // any separator comes back unchanged.
            pos = filePath.lastIndexOf('\\');
        }
        if (pos >= 0) {
            filePath = filePath.substring(pos + 1);
        }
        return filePath;
    }

    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            // The set is created lazily. Adding a URI twice keeps one entry.
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(uri);
    }

    private void removePending(String uri) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uri);
            if (this.pendingDownloads.isEmpty()) {
                // An empty set is dropped so that isPending can test null first.
                this.pendingDownloads = null;
            }
        }
    }

    boolean isPending(String uri) {
        // A null URI is never pending.
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    private void onDownloadFinished() {
        // Decrement the counter of active downloads and stop foreground if done
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            // The map is saved once, when the last active download ends, and stopForeground(true)
            // also removes the notification.
            this.stopForeground(true);
        }
    }

    // Download an external file into the cacheDir, unless "overwrite" is false
    // and the file is already present in the cacheDir.
    public boolean download(String sourceUri, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once and does not touch the counter. Every other
        // path increments the counter below, then either calls onDownloadFinished or stays pending
        // until a receiver finishes it.
        if (isPending(sourceUri)) {
            // already downloading
            return true;
        }

        // Display ongoing download in notification bar
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter is incremented before the checks, so each early exit below must call
        // onDownloadFinished to balance it.
        this.activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);

        if (this.cacheMap != null && sourceUri != null && sourceUri.length() > 0) {
            // A URI marked downloaded whose file has since disappeared falls through and is
            // downloaded again.
            if (!overwrite && this.cacheMap.isDownloaded(sourceUri)) {
                // File already in Cache Directory
                String outFile = this.cacheMap.getPath(sourceUri);
                File f = new File(outFile);
                if (f.exists()) {
                    // File is indeed in Cache Directory - don't redownload
                    this.cacheMap.setStatus(sourceUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(sourceUri, outFile);
                    onDownloadFinished();
                    return true;
                }
            }
            if (StorageState.isAvailable()) {
                // False is returned, after undoing the counter, when the map is null, the URI is
                // empty, or storage is unavailable.
                this.cacheMap.setStatus(sourceUri, CacheItem.Status.QUEUED);
                // Prepare parent directory and output filename
                File f = new File(this.cacheMap.getDirectory());
                // The result of mkdirs is ignored, so an existing directory is fine.
                f.mkdirs();
                String tempFile = this.cacheMap.createPath(sourceUri);
                this.cacheMap.setPath(sourceUri, tempFile);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.example.nu1.barakataala.extra.FROM_URI", sourceUri);
                // TO_PATH is read back from the map right after setPath, so the downloader writes
                // to the path the map now holds.
                i.putExtra("com.example.nu1.barakataala.extra.TO_PATH", this.cacheMap.getPath(sourceUri));
                i.putExtra("com.example.nu1.barakataala.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.example.nu1.barakataala.extra.AUTOPLAY", autoPlay);
                // Tagging the request with the cache file name lets the receiver send the result
                // to AudioCacheUpdater if the current file changes before the download ends.
                i.putExtra("com.example.nu1.barakataala.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                i.putExtra("com.example.nu1.barakataala.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.example.nu1.barakataala.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                i.putExtra("com.example.nu1.barakataala.extra.OVERWRITE", false);
                // The downloader is told to reject an HTML response.
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                i.putStringArrayListExtra("com.example.nu1.barakataala.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(i);
                // The DOWNLOADING broadcast adds the same URI again, which the set collapses. The
                // counter stays raised until a receiver calls onDownloadFinished.
                addPending(sourceUri);
                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    // Delete a file from cacheDir.
    public boolean delete(String key) {
        // The result is true whenever storage is available and the key is marked downloaded, even
        // if the path is empty or the deletion later fails. The outcome of the deletion arrives
        // only as a DELETED or ERROR broadcast.
        boolean result = false;
        if (this.cacheMap != null && key != null && key.length() > 0) {
            if (StorageState.isAvailable()) {
                if (this.cacheMap.isDownloaded(key)) {
                    // File is indeed in cacheDir
                    String name = this.cacheMap.getPath(key);
                    if (name != null && name.length() > 0) {
                        File tempFile = new File(name);
                        if (tempFile.exists()) {
                            final String absFilePath = name;
                            final String fileKey = key;
                            // delete present file
                            DeleteFileTask fdel = new DeleteFileTask(new DeleteFileTask.Callback() {
                                @Override
                                public void onComplete(boolean ok) {
                                    if (ok) {
                                        // The callback reads cacheMap when it runs, not when
                                        // delete was called.
                                        AudioCacheService.this.cacheMap.setDownloaded(fileKey, false);
                                        AudioCacheService.this.cacheMap.setStatus(fileKey, CacheItem.Status.READY);
                                        broadcastDeleted(fileKey, absFilePath);
                                    } else {
                                        broadcastDeleteError(fileKey, getString(R.string.unable_to_delete_file,absFilePath));
                                    }
                                }
                            });
                            fdel.execute(new String[]{name});
                        } else {
                            // A file that is already gone is only marked not downloaded. No
                            // DELETED broadcast is sent for it.
                            this.cacheMap.setDownloaded(key, false);
                            this.cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public CacheItem getItem(String key) {
        // Once cacheMap is null, these accessors return neutral defaults: CacheItem.empty(),
        // false, or "".
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public boolean contains(String key) {
        return this.cacheMap != null ? this.cacheMap.contains(key) : false;
    }

    public boolean isDownloaded(String key) {
        return this.cacheMap != null ? this.cacheMap.isDownloaded(key) : false;
    }

    public String getPath(String key) {
        return this.cacheMap != null ? this.cacheMap.getPath(key) : "";
    }

    /**
     * Makes fileName the current cache file. An unregistered name gets a fresh, registered map and
     * a load. A registered map is adopted, and when mergeCurrent is true the current entries are
     * merged into it first.
     */
    void switchTo(String fileName, boolean mergeCurrent) {
        AudioCacheMap map = getMap(fileName);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.broadcastListener;
            registerMap(fileName, cacheMap);
            // This load runs before currentFileName is set below. Its LOADED broadcast is accepted
            // only when its name equals currentFileName.
            startLoad(fileName);
        } else {
            // The listeners are attached before the merge, so status changes from then on reach
            // this service.
            map.deleteListener = this.deleteListener;
            map.statusListener = this.broadcastListener;
            if (mergeCurrent && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        // currentFileName changes only after cacheMap points at the new map. Downloads started
        // from now on are tagged with this name.
        this.currentFileName = fileName;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Each progress update changes this same builder
        // before building the notification.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT and goes only through the local
     * broadcast manager. This one pairs the source URI with the target path.
     */
    void broadcastDownloading(String key, String outputFile) {
        // broadcast to all
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.nu1.barakataala.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.TO_PATH", outputFile);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDownloaded(String key, String outputFile) {
        // broadcast to all
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.nu1.barakataala.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.TO_PATH", outputFile);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastSaved(String fileName) {
        // broadcast Save completion to listeners of specified item
        Intent i = new Intent();
        i.setAction("com.example.nu1.barakataala.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.nu1.barakataala.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(i);
    }

    void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.example.nu1.barakataala.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.nu1.barakataala.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(i);
    }

    void broadcastLoaded(String fileName) {
        // broadcast Load completion to listeners of specified item
        Intent i = new Intent();
        i.setAction("com.example.nu1.barakataala.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.nu1.barakataala.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Without a message, FILE is "". broadcastFileError puts the message in FILE instead, and
     * broadcastDeleteError puts the key in FILE and the message in ERROR_MESSAGE, so listeners of
     * ERROR must check which extra holds the message.
     */
    void broadcastError() {
        // broadcast Error to listeners of specified item
        Intent i = new Intent();
        i.setAction("com.example.nu1.barakataala.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.nu1.barakataala.extra.FILE", "");
        this.broadcastManager.sendBroadcast(i);
    }

    void broadcastFileError(String message) {
        // broadcast Error to listeners of specified item
        Intent i = new Intent();
        i.setAction("com.example.nu1.barakataala.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.nu1.barakataala.extra.FILE", message);
        this.broadcastManager.sendBroadcast(i);
    }

    void broadcastDeleteError(String key, String message) {
        // broadcast a failed deletion with its error message
        Intent i = new Intent();
        i.setAction("com.example.nu1.barakataala.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.example.nu1.barakataala.extra.ERROR_MESSAGE", message);
        i.putExtra("com.example.nu1.barakataala.extra.FILE", key);
        this.broadcastManager.sendBroadcast(i);
    }

    void broadcastDeleted(String key, String outputFile) {
        // broadcast deletion event to all
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.nu1.barakataala.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.TO_PATH", outputFile);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastAlreadyInCache(String key, String outputFile) {
        // broadcast Already in cacheDir to all
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.nu1.barakataala.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.TO_PATH", outputFile);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is sent as its enum name and the key as the FILE extra, not FROM_URI.
     */
    void broadcastStatus(String key, CacheItem.Status status) {
        // broadcast Status Change to all
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.nu1.barakataala.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.nu1.barakataala.extra.FILE", key);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    public boolean requestDownload(String key) {
        // The download uses no overwrite and no autoplay, so a key already downloaded whose file
        // still exists only produces ALREADY_IN_CACHE.
        return download(key,false,false,null);
    }

}
