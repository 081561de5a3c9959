/*
 * Reports whether external storage is mounted; TrackLookup checks this before resolving any track.
 */
package com.solreren.nu1.barakataala;

import android.os.Environment;

final class StorageState {
    private StorageState() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
