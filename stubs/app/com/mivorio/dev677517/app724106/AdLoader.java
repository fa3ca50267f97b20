/*
 * Empties and hides the ad container; refresh does nothing.
 */
package com.mivorio.dev677517.app724106;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: the screens' ad container stays empty.
 */
public final class AdLoader
{
	private AdLoader()
	{
	}

	/** Loads no ad: the container is left empty and takes no room. */
	public static void loadAd(Activity activity, LinearLayout container)
	{
		if (container != null)
		{
			container.removeAllViews();
			container.setVisibility(LinearLayout.GONE);
		}
	}

	public static void refresh()
	{
	}
}
