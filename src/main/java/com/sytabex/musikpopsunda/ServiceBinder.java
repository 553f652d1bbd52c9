/*
 * Holds nothing but the weak reference, so a client must check get() for null: once nothing else
 * holds the service, it can be collected while the binder lives on.
 */
package com.sytabex.musikpopsunda;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind; a bound client takes the
 * service from serviceReference. The reference is weak so a client cannot keep a destroyed service.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
