/*
 * Generic holder: T is the service class the client casts to, and serviceRef, set once in the
 * constructor, is its only state.
 */
package com.mivorio.dev473781.app884054;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client the service object itself. The service runs in the
 * client's process, so the client casts {@code serviceRef.get()} and calls it directly; the weak
 * reference lets a destroyed service go, and the client checks for null before each use.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
