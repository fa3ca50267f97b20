/*
 * Stands in for the system when a test needs the services the app starts to actually run. handle
 * runs one intent synchronously on a fresh IntentService; runStartedServices drains Robolectric's
 * queue of started intents, sending each to a running service the caller passed, to handle, or
 * back to the caller; callStatic finds a static method by signature alone.
 */
package com.mivorio.dev677517.app724106;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Does what Android does with the services the app starts: each IntentService handles its intent. */
final class Host
{
	private Host()
	{
	}

	/** Runs one intent on a new instance of the service, as its worker thread would. */
	static void handle(Class<? extends IntentService> service, Intent intent) throws Exception
	{
		// onHandleIntent is protected on IntentService, so it is looked up there and called
		// reflectively; the subclass's override is what runs.
		Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// The intent goes to the builder as the service's start intent and again to
		// onHandleIntent.
		onHandleIntent.invoke(Robolectric.buildIntentService(service, intent).create().get(), intent);
		// Idles so the broadcasts the work sent are delivered before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs every started IntentService and hands the intents for the given running services to
	 * them, until none is left; returns the intents started for other services.
	 */
	static List<Intent> runStartedServices(Service... running) throws Exception
	{
		List<Intent> others = new ArrayList<>();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Each poll takes the intent off the queue, and intents started while one is handled are
		// picked up by later passes, so the loop ends only when nothing new is started.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			Service target = null;
			for (Service candidate : running)
			{
				// When several candidates share the class, the last one passed wins.
				target = (candidate.getClass() == service) ? candidate : target;
			}
			if ((target != null) && (intent.getAction() == null))
			{
				// A bind, which Robolectric lists with the started services.
			}
			else if (target != null)
			{
				target.onStartCommand(intent, 0, 1);
				shadowOf(Looper.getMainLooper()).idle();
			}
			else if (IntentService.class.isAssignableFrom(service))
			{
				// Runs synchronously on a new instance, so anything it starts joins the queue for
				// the next pass.
				handle(service.asSubclass(IntentService.class), intent);
			}
			else
			{
				others.add(intent);
			}
		}
		return others;
	}

	/**
	 * Calls the one static method of a class that takes these argument types and returns this
	 * type, whatever its name: the playlist managers name their static accessors each their own way.
	 */
	static Object callStatic(Class<?> owner, Class<?> returnType, Class<?>[] parameterTypes, Object... arguments) throws Exception
	{
		for (Method method : owner.getDeclaredMethods())
		{
			// Return and parameter types must match exactly; void.class as returnType finds the
			// setters PlaylistManagerTest uses.
			if (Modifier.isStatic(method.getModifiers()) && (method.getReturnType() == returnType)
					&& Arrays.equals(method.getParameterTypes(), parameterTypes))
			{
				method.setAccessible(true);
				return method.invoke(null, arguments);
			}
		}
		throw new AssertionError("No such method in " + owner);
	}
}
