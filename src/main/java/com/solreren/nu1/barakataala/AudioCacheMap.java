/*
 * Maps source URIs, in insertion order, to CacheItem records, with lookups, merging and a binary
 * form. Reads of an unknown key return defaults (an empty item, false, "") without adding an
 * entry, while every setter creates the entry through itemFor. setStatus tells statusListener only
 * about real changes, and calls it outside the lock. mergeFrom copies entries this map lacks and
 * hands duplicate files to DeleteFileTask, reporting through deleteListener. read and write share
 * one stream layout; status is rebuilt from the downloaded flag, and progress is not stored.
 */
package com.solreren.nu1.barakataala;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each source URI (the key) to its {@link CacheItem}. The services read and write it from
 * their worker threads too, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Told of each deletion that mergeFrom starts: the key, the other map's path, and whether the
     * delete worked.
     */
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean ok);
    }

    /**
     * Shared map with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Set from outside; setStatus calls it after each change.
     */
    AudioCacheController.StatusListener statusListener;
    /**
     * LinkedHashMap keeps insertion order, so write saves entries in the order they were first set
     * and read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh item that is not stored, so changing it leaves the map
        // untouched.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    /**
     * A path in {@link #getDirectory()} that no entry uses and no file takes, with the URI's file
     * extension.
     */
    public synchronized String createPath(String key) {
        // Example: a key whose last segment is "song.mp3", in a map of 3 entries, tries
        // audio3.mp3, then audio4.mp3, and so on. No dot or no segment gives no extension, and
        // "a.tar.gz" keeps only ".gz".
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        // Starts at the entry count and counts up until a path is neither in the map nor on disk.
        for (int n = items.size(); ; n++) {
            String path = new File(getDirectory(), "audio" + n + extension).getAbsolutePath();
            if (!usesPath(path) && !new File(path).exists()) {
                return path;
            }
        }
    }

    /**
     * A fixed folder on external storage; nothing here creates it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.solreren.nu1.barakataala/cache/audio").getAbsolutePath();
    }

    public void setStatus(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener listener;
        // The listener is read under the lock but called after the lock is released, so the map's
        // lock is not held while it runs.
        synchronized (this) {
            CacheItem item = itemFor(key);
            // An unchanged status returns early, so listeners hear only real changes. A new key
            // still gets an entry, though: setStatus(newKey, READY) adds one and notifies no one.
            if (item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    /**
     * Copies the entries this map lacks. Where both maps hold a downloaded file for one key at
     * different paths, this map's file stays and the other's is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Copies a snapshot under the other map's lock and then releases it, so the two locks are
        // never held at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        for (Map.Entry<String, CacheItem> entry : entries) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            synchronized (this) {
                CacheItem mine = items.get(key);
                if (mine == null) {
                    CacheItem copy = itemFor(key);
                    copy.path = theirs.path;
                    copy.status = theirs.status;
                    copy.progress = theirs.progress;
                    copy.downloaded = theirs.downloaded;
                    continue;
                }
                // Only when both maps hold a downloaded file at different paths is the other map's
                // file deleted; this map's entry stays as it is.
                if (!mine.downloaded || !theirs.downloaded || mine.path.equals(theirs.path)) {
                    continue;
                }
            }
            // onComplete runs on the main thread, and deleteListener is read only then.
            new DeleteFileTask(new DeleteFileTask.Callback() {
                @Override
                public void onComplete(boolean ok) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, theirs.path, ok);
                    }
                }
            }).execute(theirs.path);
        }
    }

    /**
     * Reads a map in the form {@link #write} makes: the count, then each key, path and
     * downloaded flag.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.itemFor(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            // Status is not stored: it becomes DOWNLOADED or READY from the flag, and progress
            // starts at 0.
            item.status = item.downloaded ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
        }
        return map;
    }

    public synchronized void write(DataOutputStream out) throws IOException {
        // Layout: an int count, then for each entry the key and path as UTF strings and the
        // downloaded flag as a boolean.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            out.writeBoolean(entry.getValue().downloaded);
        }
    }

    /**
     * The caller must hold the lock; every shown caller is synchronized, except read, which works
     * on a new map that no one else holds yet.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A linear scan over all items, called under the lock from createPath.
     */
    private boolean usesPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }
}
