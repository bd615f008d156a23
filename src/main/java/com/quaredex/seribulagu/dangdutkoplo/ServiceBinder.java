/*
 * Binder for a service running in the client's own process.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; clients reach the service through
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so get() returns null once the service has been collected; clients must check.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
