package com.solreren.nu1.barakataala;

/**
 * What the cache's owner can change about a cached item, keyed by its source URI.
 */
public interface AudioCacheController {
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);

    /**
     * Hears each change of an item's status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
