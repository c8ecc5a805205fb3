/*
 * Wraps a service in a weak reference, so a binder kept by a client does not keep the service
 * object alive; callers must check the reference for null.
 */
package com.ixlerel.dev14624.app1071807;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: its clients take the service itself from serviceReference,
 * which no longer holds it once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
