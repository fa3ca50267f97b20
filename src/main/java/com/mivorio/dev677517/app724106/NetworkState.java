/*
 * Static queries over ConnectivityManager's active network, which keep only the context that start
 * gives them.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the network allows, read from the system each time it is asked. AudioCacheService starts
 * it with the application context.
 */
public final class NetworkState
{
	private static volatile Context context;

	private NetworkState()
	{
	}

	static void start(Context context)
	{
		// Keeping the application context avoids holding on to a screen or service.
		NetworkState.context = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork()
	{
		// The volatile field is read once, so a concurrent start cannot swap it between the null
		// check and its use. Before start, every query answers false.
		Context current = context;
		return (current != null)
				? ((ConnectivityManager) current.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()
				: null;
	}

	private static boolean isConnected(int type)
	{
		NetworkInfo network = activeNetwork();
		// A negative type accepts any connected network. Otherwise the active network must be of
		// that type.
		return (network != null) && network.isConnected() && ((type < 0) || (network.getType() == type));
	}

	public static boolean isConnected()
	{
		return isConnected(-1);
	}

	public static boolean isWifiConnected()
	{
		return isConnected(ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected()
	{
		return isConnected(ConnectivityManager.TYPE_MOBILE);
	}
}
