/*
 * Gives same-process clients the service object itself; they call serviceReference.get(), which
 * returns null once the service has been garbage collected.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for clients in the same process. It holds the service through a weak reference, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
