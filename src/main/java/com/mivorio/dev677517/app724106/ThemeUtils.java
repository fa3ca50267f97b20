/*
 * Static helpers that resolve a context's theme attributes into colours, resource ids and themed
 * contexts.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour a theme attribute names, or -1 when it names none. */
	public static int getAttrColor(Context context, int attr)
	{
		// The array is recycled in finally, so it goes back to the pool even when getColor throws.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try
		{
			return values.getColor(0, -1);
		}
		finally
		{
			values.recycle();
		}
	}

	/** The resource a theme attribute names, or 0. */
	public static int getAttrResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// References are not resolved, so for an attribute that points at a resource, data holds
		// that resource's id; the result is 0 when the theme lacks the attribute.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	public static Context getThemedContext(Context context, int themeResId)
	{
		// Wraps the context rather than changing it, so the base context's own theme stays as it
		// was.
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary text colour, for controls drawn on its background. */
	public static int getControlColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's secondary text colour, or the given colour when it has none. */
	public static int getSecondaryTextColor(Context themed, int color)
	{
		int secondary = getAttrColor(themed, android.R.attr.textColorSecondary);
		// getAttrColor reports a missing attribute as -1, and that value selects the fallback.
		return (secondary != -1) ? secondary : color;
	}
}
