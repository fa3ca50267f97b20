/*
 * Gives each screen a fixed start-up sequence. onCreate has the subclass set its layout, then
 * shows the up button or hides the action bar. onPostCreate reads the theme's colours, hands them
 * to onToolbarSwatchReady and schedules the ad load on one handler, and onDestroy removes that
 * scheduled load. Subclasses supply the layout, their parent class names, and the flags and hooks
 * this sequence reads. ParentChecker looks those parent names up by reflection.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base: it sets the screen's layout through the setContentView() hook, sets up the
 * action bar, hands the screen the action bar's colours and asks for the content ad a moment
 * after the start.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	private static final int AD_DELAY_MILLISECS = 1000;

	/** Tells whether the screen's parent screen is in this program. */
	public static class ParentChecker
	{
		/** True when a class that the screen names as its parent exists. */
		public boolean isReachable(Context context, String feature)
		{
			if (context instanceof MivorioActivity)
			{
				// One name that loads is enough. An empty array, or a context that is not one of
				// these screens, gives false.
				for (String parent : ((MivorioActivity) context).getParentClassNamesArray())
				{
					try
					{
						Class.forName(parent);
						return true;
					}
					catch (ClassNotFoundException e)
					{
						// Not in this program; try the next one.
					}
				}
			}
			return false;
		}
	}

	/**
	 * Built on the thread that creates the screen, so the delayed ad load runs on that thread's
	 * looper.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/** The class names of the screens above this one. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the action bar's colours are known: its background and its title's colour, or
	 * -1 for a colour that is not known.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

	/** Called a moment after the screen starts, to load the content ad. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout goes in before the action bar is fetched and set up.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				// The up arrow is shown only when the subclass reports its parent as reachable.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		int titleTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
				(titleTheme != 0) ? ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, titleTheme)) : -1);
		// Runs onDelayedAdLoad 1000 ms later. onDestroy removes it, so it cannot run for a
		// destroyed screen.
		handler.postDelayed(delayedAdLoad, AD_DELAY_MILLISECS);
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/** What the screens' onCreateOptionsMenu returns once they have filled the menu: show it. */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean handled)
	{
		// The handled flag is ignored, and this always answers true.
		return true;
	}
}
