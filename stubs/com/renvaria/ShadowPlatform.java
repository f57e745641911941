/*
 * Stand-in for the native engine librenvaria: Platform's native methods, with the engine's
 * profiler, which counts the engine calls made while it runs.
 */
package com.renvaria;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Platform.class)
public class ShadowPlatform
{
	static class State
	{
		String appName;
		String appVersion;
		long profilingStartedMs;
	}

	@Implementation
	protected static long cppPlatformConstruct(WeakReference<Platform> thisObj, String appName, String appVersion,
		String googleBreakpadDumpDirectory)
	{
		final State state = new State();
		state.appName = appName;
		state.appVersion = appVersion;
		return StubEngine.add(state);
	}

	@Implementation
	protected static boolean cppPlatformCanProfile(long cppPlatformPtr)
	{
		return StubEngine.get(cppPlatformPtr) != null && !StubEngine.profiling;
	}

	@Implementation
	protected static boolean cppPlatformIsProfiling(long cppPlatformPtr)
	{
		return StubEngine.get(cppPlatformPtr) != null && StubEngine.profiling;
	}

	@Implementation
	protected static void cppPlatformStartProfiling(long cppPlatformPtr)
	{
		final State state = StubEngine.get(cppPlatformPtr);
		synchronized (StubEngine.profiledCalls)
		{
			StubEngine.profiledCalls.clear();
		}
		state.profilingStartedMs = System.currentTimeMillis();
		StubEngine.profiling = true;
	}

	@Implementation
	protected static void cppPlatformStopProfiling(long cppPlatformPtr, String gmonOutFilename)
	{
		final State state = StubEngine.get(cppPlatformPtr);
		StubEngine.profiling = false;
		try (Writer out = new FileWriter(gmonOutFilename))
		{
			out.write(String.format("%s %s profiled for %d ms%n", state.appName, state.appVersion,
				System.currentTimeMillis() - state.profilingStartedMs));
			synchronized (StubEngine.profiledCalls)
			{
				for (final Map.Entry<String, Integer> call : StubEngine.profiledCalls.entrySet())
				{
					out.write(String.format("%8d %s%n", call.getValue(), call.getKey()));
				}
			}
		}
		catch (final IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
