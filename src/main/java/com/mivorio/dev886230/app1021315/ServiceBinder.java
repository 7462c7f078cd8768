/*
 * Hands a local service to bound clients through a weak reference; get() returns null once the
 * service has been collected, so clients must check for null.
 */
package com.mivorio.dev886230.app1021315;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients take the service from serviceRef; the
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
