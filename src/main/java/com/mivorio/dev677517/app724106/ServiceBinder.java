/*
 * A Binder that gives bound clients a weak handle on their service.
 */
package com.mivorio.dev677517.app724106;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound service hands its clients: the service itself, held weakly so that a client
 * keeping the binder doesn't keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service)
	{
		// get() returns null once the service has been collected, so clients must check it.
		serviceReference = new WeakReference<>(service);
	}
}
