package com.mivorio.dev661033.app662325;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands its clients: a weak reference to the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * A weak reference, so a held binder does not keep the service alive. get() returns null once
     * it is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
