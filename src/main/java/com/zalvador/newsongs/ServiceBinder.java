/*
 * Hands a bound client the service through a weak reference, whose get() gives null once the
 * service has been garbage collected.
 */
package com.zalvador.newsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(final T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
