/*
 * The type parameter lets a client cast the IBinder once to ServiceBinder<X> and then call
 * getService with no further cast.
 */
package com.ixrorel.jordandev;

import android.os.Binder;

/**
 * The binder a service returns from onBind. Clients in the same process get the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
