/*
 * Wraps one native engine object, created in the constructor and kept as a long handle that other
 * classes of the package read through getCppPlatformPtr. The native library is loaded when the
 * class initializes, so it is present before that first native call. The profiling calls check the
 * handle, directly or through stopProfiling(String), and then pass it to a static native method.
 * The class also posts work to the main looper, either without waiting or waiting for it to
 * finish. It answers small device and resource questions for the app as well.
 */
package com.renvaria;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The process-wide peer of the native engine that every other object is built on. The RenvaRia
 * thread is the main looper's thread, so the app's listeners run where its views live.
 */
public class Platform
{
	static
	{
		// If the library can't be found, System.loadLibrary throws an UnsatisfiedLinkError here,
		// during class initialization, before any instance exists.
		System.loadLibrary("renvaria");
	}

	private final Application application;
	/**
	 * The handler is bound to the main looper, so a runnable posted from any thread runs on the
	 * main thread.
	 */
	private final Handler renvaRiaThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * This field holds the native handle. A value of zero is what throwIfInvalidInstance rejects.
	 */
	private long cppPlatformPtr;

	Platform(	final Application application,
				final String appName,
				final String appVersion,
				final String googleBreakpadDumpDirectory)
	{
		this.application = application;

		// The native side holds this object only through a WeakReference, which by itself does not
		// keep the Platform reachable.
		cppPlatformPtr = cppPlatformConstruct(new WeakReference<>(this), appName, appVersion, googleBreakpadDumpDirectory);
		// If the native construct returns zero, the constructor throws, so no caller ever gets a
		// Platform without a native peer.
		throwIfInvalidInstance();
	}

	public Application getApplication()
	{
		return application;
	}

	long getCppPlatformPtr()
	{
		return cppPlatformPtr;
	}

	public boolean isRenvaRiaThread()
	{
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	public void callOnRenvaRiaThreadAsync(final Runnable runnable)
	{
		// The runnable always runs later, queued behind work already posted to the main looper,
		// even when this is called from the main thread.
		renvaRiaThreadHandler.post(runnable);
	}

	/**
	 * Runs at once when already on the RenvaRia thread, else posts and waits for the run to end.
	 */
	public void callOnRenvaRiaThreadSync(final Runnable runnable)
	{
		if (isRenvaRiaThread())
		{
			// Running the runnable inline here is needed: posting it from the main thread and then
			// blocking in task.get() would wait forever.
			runnable.run();
			return;
		}
		final FutureTask<Void> task = new FutureTask<>(runnable, null);
		renvaRiaThreadHandler.post(task);
		try
		{
			// This call blocks until the looper has run the task. An exception thrown by the
			// runnable comes back as an ExecutionException.
			task.get();
		}
		catch (final InterruptedException e)
		{
			// The interrupt flag is restored and the method returns without waiting further, so
			// the posted runnable may still run afterwards.
			Thread.currentThread().interrupt();
		}
		catch (final ExecutionException e)
		{
			// The runnable's own exception is rethrown as the cause of an unchecked
			// RuntimeException.
			throw new RuntimeException(e.getCause());
		}
	}

	public boolean isGLES2Supported()
	{
		final ActivityManager activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
		// lower 16 bits. For example, 2.0 is 0x20000 and 3.1 is 0x30001, and both pass this check.
		return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	/**
	 * Opens the app's resource named "type/name", or returns null when the app has none.
	 */
	public InputStream openResourceStream(final String resource)
	{
		final Resources resources = application.getResources();
		// With a null type, the name must carry its own type, as in "raw/intro". getIdentifier
		// returns 0 when no such resource exists.
		final int id = resources.getIdentifier(resource, null, application.getPackageName());
		return id != 0 ? resources.openRawResource(id) : null;
	}

	static String getRemainingString(final ByteBuffer byteBuffer)
	{
		// The method takes every byte from position to limit. For example, position 2 and limit 5
		// give 3 bytes. The buffer's position is left at its limit, so a second call reads
		// nothing.
		final byte[] bytes = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytes);
		// Malformed UTF-8 turns into replacement characters instead of throwing.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public boolean canProfile()
	{
		throwIfInvalidInstance();
		return cppPlatformCanProfile(cppPlatformPtr);
	}

	public boolean isProfiling()
	{
		throwIfInvalidInstance();
		return cppPlatformIsProfiling(cppPlatformPtr);
	}

	public void startProfiling()
	{
		throwIfInvalidInstance();
		cppPlatformStartProfiling(cppPlatformPtr);
	}

	/**
	 * Writes the profile to gmon.out in the app's files folder.
	 */
	public void stopProfiling()
	{
		stopProfiling(new File(application.getFilesDir(), "gmon.out").getPath());
	}

	public void stopProfiling(final String gmonOutFilename)
	{
		throwIfInvalidInstance();
		cppPlatformStopProfiling(cppPlatformPtr, gmonOutFilename);
	}

	private void throwIfInvalidInstance()
	{
		if (cppPlatformPtr == 0)
		{
			throw new IllegalStateException("com.renvaria.Platform instance is invalid.");
		}
	}

	/**
	 * The natives are static and take the handle as an argument, so each wrapper passes
	 * cppPlatformPtr only after checking it.
	 */
	private static native long cppPlatformConstruct(WeakReference<Platform> thisObj, String appName, String appVersion,
		String googleBreakpadDumpDirectory);

	private static native boolean cppPlatformCanProfile(long cppPlatformPtr);

	private static native boolean cppPlatformIsProfiling(long cppPlatformPtr);

	private static native void cppPlatformStartProfiling(long cppPlatformPtr);

	private static native void cppPlatformStopProfiling(long cppPlatformPtr, String gmonOutFilename);
}
