/*
 * Repeats one Runnable every 500 milliseconds by having the ticker post itself again after each
 * run, on the looper of the thread that built the controller.
 */
package com.mivorio.dev677517.app724106;

import android.os.Handler;

/**
 * Runs a task on the main thread twice a second, from start until stop.
 */
public class BlinkController
{
	private static final int INTERVAL_MILLISECS = 500;

	private final Handler handler = new Handler();
	private final Runnable ticker;

	public BlinkController(final Runnable task)
	{
		ticker = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				handler.postDelayed(this, INTERVAL_MILLISECS);
			}
		};
	}

	public void start()
	{
		// Clearing first keeps repeated start calls from stacking tickers. The first run comes one
		// interval after start.
		handler.removeCallbacks(ticker);
		handler.postDelayed(ticker, INTERVAL_MILLISECS);
	}

	public void stop()
	{
		handler.removeCallbacks(ticker);
	}
}
