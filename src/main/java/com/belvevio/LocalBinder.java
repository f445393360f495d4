/*
 * Wraps a service reference so a client in the same process can cast the IBinder it receives to
 * LocalBinder and call getService.
 */
package com.belvevio;

import android.os.Binder;

/**
 * Hands a bound client the service instance itself.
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
