package com.calrera.lagurohanikristen;

import android.os.Binder;

/**
 * Binder for clients in the same process: hands out the bound service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
