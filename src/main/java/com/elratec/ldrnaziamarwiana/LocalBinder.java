/*
 * A Binder that keeps the service passed to its constructor and returns it, so a client in the
 * same process calls the service's methods directly.
 */
package com.elratec.ldrnaziamarwiana;

import android.os.Binder;

/**
 * Hands a service of this process to a caller that bound to it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return (service);
    }
}
