package com.mivorio.dev661033.app945972;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. Clients read the service
 * through serviceReference; the weak reference lets the service go once it is destroyed.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
