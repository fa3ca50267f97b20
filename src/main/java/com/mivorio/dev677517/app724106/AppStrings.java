/*
 * Gets the resource id of the app's label from the application info, then resolves that id to text
 * through the context.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public final class AppStrings
{
	private AppStrings()
	{
	}

	/** The string resource of the app's label. */
	public static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId)
	{
		return context.getString(nameResId);
	}
}
