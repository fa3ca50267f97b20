/*
 * Registers a receiver with the LocalBroadcastManager of the current Robolectric application and
 * records every matching intent, so a test can read back which actions a service sent and in what
 * order. names(), last() and await() idle the main looper before reading, since the manager
 * delivers local broadcasts from it.
 */
package com.mivorio.dev677517.app724106;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Collects the local broadcasts of the given actions, as a receiver of the app would. */
final class Broadcasts extends BroadcastReceiver
{
	private final String prefix;
	/**
	 * Synchronized because onReceive may add entries while a test thread reads, and names() locks
	 * it by hand while it iterates.
	 */
	final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

	/** Listens to prefix + each name. */
	Broadcasts(String prefix, String... names)
	{
		// Runs before getInstance below; otherwise the receiver would join a manager still bound
		// to an earlier test's application.
		forgetEarlierTests();
		this.prefix = prefix;
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : names)
		{
			filter.addAction(prefix + name);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	/**
	 * LocalBroadcastManager keeps one instance in a static field, which outlives a test's
	 * application together with the receivers of that test's services: a new application gets a
	 * new instance, as a new process would.
	 */
	static void forgetEarlierTests()
	{
		try
		{
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			Field appContext = LocalBroadcastManager.class.getDeclaredField("mAppContext");
			instance.setAccessible(true);
			appContext.setAccessible(true);
			Object manager = instance.get(null);
			// Only a manager bound to another application is dropped, so the receivers of the
			// current test stay registered.
			if ((manager != null) && (appContext.get(manager) != RuntimeEnvironment.getApplication()))
			{
				instance.set(null, null);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		received.add(intent);
	}

	/** The names received so far, in order, a run of the same name counted once. */
	List<String> names()
	{
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		synchronized (received)
		{
			for (Intent intent : received)
			{
				String name = intent.getAction().substring(prefix.length());
				// Collapses adjacent repeats: PROGRESS, PROGRESS, DOWNLOADED gives PROGRESS,
				// DOWNLOADED.
				if (names.isEmpty() || !names.get(names.size() - 1).equals(name))
				{
					names.add(name);
				}
			}
		}
		return names;
	}

	Intent last()
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Throws IndexOutOfBoundsException when nothing has arrived yet.
		return received.get(received.size() - 1);
	}

	/** Waits, idling the main looper, until the name arrives. */
	void await(String name) throws InterruptedException
	{
		// Gives up after ten seconds without throwing, so the caller's later assertions report
		// what never came.
		long deadline = System.currentTimeMillis() + 10000;
		while (!names().contains(name) && (System.currentTimeMillis() < deadline))
		{
			Thread.sleep(20);
		}
	}
}
