/*
 * Receives a track's tags as a TrackInfo once they are read.
 */
package com.solreren.nu1.barakataala;

public interface MetadataCallback {
    void onMetadata(TrackInfo trackInfo);
}
