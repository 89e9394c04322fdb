/*
 * Wraps a service in a weak reference for clients in the same process.
 */
package com.alvifen.baqara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service used in this process only; clients take the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {
	/**
	 * get() returns null once the service has been garbage collected.
	 */
	public final WeakReference<T> serviceRef;

	public LocalBinder(final T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
