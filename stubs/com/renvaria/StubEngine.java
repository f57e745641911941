/*
 * Stand-in for the native engine librenvaria, which can't be had: the handles that it hands to
 * the Java peers and the state behind each. The shadows beside this file are its native methods.
 */
package com.renvaria;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class StubEngine
{
	private static final AtomicLong nextHandle = new AtomicLong(0x1000);
	private static final Map<Long, Object> states = new ConcurrentHashMap<>();

	/** How often each engine call ran while profiling, by name. */
	static final Map<String, Integer> profiledCalls = new TreeMap<>();
	static volatile boolean profiling;

	private StubEngine()
	{
	}

	/** Keeps a new peer's state and returns its nonzero handle. */
	static long add(final Object state)
	{
		countCall();
		final long handle = nextHandle.getAndIncrement();
		states.put(handle, state);
		return handle;
	}

	/** The state behind a handle, or null for 0 or a destroyed peer. */
	@SuppressWarnings("unchecked")
	static <T> T get(final long handle)
	{
		countCall();
		return (T) states.get(handle);
	}

	static void remove(final long handle)
	{
		countCall();
		states.remove(handle);
	}

	/** The states of one kind, e.g. every live controller. */
	static <T> Iterable<T> all(final Class<T> kind)
	{
		return states.values().stream().filter(kind::isInstance).map(kind::cast)::iterator;
	}

	private static void countCall()
	{
		if (profiling)
		{
			// The engine call is the outermost shadow method on the stack.
			final String call = StackWalker.getInstance().walk(frames -> frames
				.filter(frame -> frame.getClassName().startsWith("com.renvaria.Shadow"))
				.reduce((inner, outer) -> outer).map(StackWalker.StackFrame::getMethodName).orElse("?"));
			synchronized (profiledCalls)
			{
				profiledCalls.merge(call, 1, Integer::sum);
			}
		}
	}
}
