/*
 * Gives a bound client a path back to the service instance; clients read serviceReference.get()
 * and must handle null once the service has been collected.
 */
package com.veldetro.boobamusique;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind. It holds the service
 * weakly, so a bound client does not keep a destroyed service alive; get() may then yield null.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
