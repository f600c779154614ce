/*
 * Binder subclass that carries a weak reference to a service, so a client bound in the same
 * process can call the service directly.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind, through which a bound client gets the service
 * back. The reference is weak, so a binder kept by a client does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check the result.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
