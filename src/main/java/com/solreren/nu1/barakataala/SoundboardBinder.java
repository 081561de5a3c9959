package com.solreren.nu1.barakataala;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class SoundboardBinder<T> extends Binder {
    private final T service;

    public SoundboardBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
