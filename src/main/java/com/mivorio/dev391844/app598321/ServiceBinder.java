/*
 * The binder the app's services return from onBind. It holds the service in a weak reference, so a
 * client that keeps the binder does not keep a destroyed service alive; clients cast the result of
 * serviceRef.get() back to the service class.
 */
package com.mivorio.dev391844.app598321;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
