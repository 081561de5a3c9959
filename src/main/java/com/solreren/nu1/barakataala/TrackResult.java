package com.solreren.nu1.barakataala;

/**
 * A track resolved to a playable local file.
 */
public class TrackResult {
    public final String path;

    public TrackResult(String path) {
        this.path = path;
    }
}
