/*
 * Keeps one process-wide atomic counter, so the first id is 1 and concurrent callers get distinct
 * values.
 */
package com.mivorio.dev677517.app724106;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each once per process, so that no two PendingIntents share one.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}
