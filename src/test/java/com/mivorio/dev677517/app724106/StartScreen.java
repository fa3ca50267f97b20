/*
 * Runs by hand rather than as a check: it starts the screen that the screen system property names,
 * then prints the screen's title, the title and status of each row, and the labels of the visible
 * controls. For example, -Dscreen=Audio243528 starts that screen instead of Audio243525.
 */
package com.mivorio.dev677517.app724106;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the screen that -Dscreen names (Audio243525 by default) in its host,
 * Robolectric, with the stand-in station server on its README port, and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen extends ScreenHarness
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("screen", "Audio243525");
		start(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(MivorioActivity.class));
		System.out.println("Screen " + name + ": " + screen().getTitle());
		// getChildCount counts only the rows that the laid-out recycler holds, so rows below the
		// 1920-pixel layout are not printed.
		for (int i = 0; i < recycler().getChildCount(); i++)
		{
			System.out.println("  row " + i + ": " + rowTitle(i) + "  " + ((TextView) row(i).findViewById(R.id.row_status)).getText());
		}
		StringBuilder controls = new StringBuilder("  controls:");
		printControls((ViewGroup) screen().findViewById(R.id.music_controls), controls);
		System.out.println(controls);
	}

	/**
	 * Recurses into every nested group, including hidden ones, but prints a leaf only when it is
	 * visible. Its label is its text if it is a TextView, otherwise its content description, and
	 * otherwise its class name.
	 */
	private static void printControls(ViewGroup group, StringBuilder out)
	{
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View view = group.getChildAt(i);
			if (view instanceof ViewGroup)
			{
				printControls((ViewGroup) view, out);
			}
			else if (view.getVisibility() == View.VISIBLE)
			{
				CharSequence label = (view instanceof TextView) ? ((TextView) view).getText() : view.getContentDescription();
				out.append(" [").append((label != null) ? label : view.getClass().getSimpleName()).append(']');
			}
		}
	}
}
