package com.mivorio.dev677517.app724106;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stationserver.StationServer;

/**
 * The start: launches the screen that -Dscreen names (Audio243525 by default) in its host,
 * Robolectric, with the stand-in station server on its README port, and prints what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen
{
	@Test
	public void start() throws Exception
	{
		String name = System.getProperty("screen", "Audio243525");
		Class<? extends MivorioActivity> screenClass = Class.forName(getClass().getPackage().getName() + "." + name)
				.asSubclass(MivorioActivity.class);
		Application context = RuntimeEnvironment.getApplication();
		StationServer station = new StationServer(StationServer.DEFAULT_PORT, new File("src/main/assets"), null);
		try
		{
			Broadcasts.forgetEarlierTests();
			AudioService service = Robolectric.buildService(AudioService.class).create().get();
			shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioService.class),
					service.onBind(null));
			ActivityController<? extends MivorioActivity> controller = Robolectric.buildActivity(screenClass).setup();
			Host.runStartedServices(service);
			MivorioActivity screen = controller.get();
			System.out.println("Screen " + name + ": " + screen.getTitle());
			RecyclerView recycler = screen.findViewById(R.id.recycler);
			recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 1080, 1920);
			for (int i = 0; i < recycler.getChildCount(); i++)
			{
				View row = recycler.getChildAt(i);
				System.out.println("  row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText() + "  "
						+ ((TextView) row.findViewById(R.id.row_status)).getText());
			}
			StringBuilder controls = new StringBuilder("  controls:");
			printControls((ViewGroup) screen.findViewById(R.id.music_controls), controls);
			System.out.println(controls);
		}
		finally
		{
			station.stop();
		}
	}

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
