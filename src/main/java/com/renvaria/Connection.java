/*
 * Wraps a native connection that is built from a Platform, a Broker and a Def of settings.
 * Connecting, disconnecting, the state queries, the host display size and the stop URL are all
 * forwarded to native methods. While the native object is built, an inner proxy takes the place of
 * the caller's listener in Def. The proxy reposts each native callback through
 * Platform.callOnRenvaRiaThreadAsync. The pointer works as in Broker: every method except
 * getCppConnectionPtr throws IllegalStateException once it is zero, and finalize disposes any
 * instance that is still live.
 */
package com.renvaria;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Map;

public class Connection
{
	static
	{
		System.loadLibrary("renvaria");
	}

	/**
	 * The whole object is passed to the native constructor. Only region and the two codecs get
	 * non-default starting values; the strings, the map and the listener start as null, the flags
	 * as false and the display sizes as 0.
	 */
	public static class Def
	{
		public String groupUrlId;
		public String groupName;
		public String groupSecret;
		public String openUrlString;
		public String email;
		public String password;
		public boolean attemptToReconnectSessions;
		public int hostDisplayWidth;
		public int hostDisplayHeight;
		public boolean ssl;
		public Map<String, String> customParams;
		public ConnectionListener listener;

		public static final String VIDEO_CODEC_THEORA = "THER";
		public static final String VIDEO_CODEC_AVC1 = "AVC1";

		public static final String AUDIO_CODEC_OPUS = "OPUS";

		/**
		 * With these defaults, Theora is used only when videoCodec is set to VIDEO_CODEC_THEORA
		 * explicitly.
		 */
		public static final String VIDEO_CODEC_DEFAULT = VIDEO_CODEC_AVC1;
		public static final String AUDIO_CODEC_DEFAULT = AUDIO_CODEC_OPUS;

		/**
		 * Package-private with no setter, so callers outside the package always send "auto".
		 */
		String region;
		public String audioCodec;
		public String videoCodec;

		public Def()
		{
			region = "auto";
			audioCodec = AUDIO_CODEC_DEFAULT;
			videoCodec = VIDEO_CODEC_DEFAULT;
		}
	}

	/**
	 * Zero until native construction succeeds and again after dispose; throwIfInvalidInstance
	 * tests only this value.
	 */
	private long cppConnectionPtr;
	private Platform platform;
	private ListenerProxy listenerProxy;

	/**
	 * Re-posts every native callback to the RenvaRia thread. If listener is null, callbacks are
	 * silently dropped.
	 */
	private class ListenerProxy implements ConnectionListener
	{
		ConnectionListener listener;

		@Override
		public void onConnectionSucceeded(Connection connection, Map<String, Object> params)
		{
			if(listener != null)
			{
				class LocalRunnable implements Runnable
				{
					Map<String, Object> params;

					@Override
					public void run()
					{
						// The listener receives the enclosing Connection, not the connection
						// argument, together with the same params map reference the native call
						// supplied.
						listener.onConnectionSucceeded(Connection.this, params);
					}
				}

				LocalRunnable runnable = new LocalRunnable();
				runnable.params = params;
				connection.platform.callOnRenvaRiaThreadAsync(runnable);
			}
		}

		@Override
		public void onConnectionFailed(Connection connection, FailureType failureType, Map<String, Object> params)
		{
			if(listener != null)
			{
				class LocalRunnable implements Runnable
				{
					FailureType failureType;
					Map<String, Object> params;

					@Override
					public void run()
					{
						listener.onConnectionFailed(Connection.this, failureType, params);
					}
				}

				LocalRunnable runnable = new LocalRunnable();
				// Both arguments are stored in fields so the deferred call on the RenvaRia thread
				// gets the values from this callback.
				runnable.failureType = failureType;
				runnable.params = params;
				connection.platform.callOnRenvaRiaThreadAsync(runnable);
			}
		}

		@Override
		public void onConnectionDisconnected(Connection connection)
		{
			if(listener != null)
			{
				class LocalRunnable implements Runnable
				{
					@Override
					public void run()
					{
						listener.onConnectionDisconnected(Connection.this);
					}
				}

				connection.platform.callOnRenvaRiaThreadAsync(new LocalRunnable());
			}
		}
	}

	/**
	 * The broker must not be disposed. Its getCppBrokerPtr does no check, so a disposed broker
	 * would pass a zero pointer to the native constructor.
	 */
	Connection(Platform platform, Broker broker, Def def)
	{
		this.platform = platform;

		// The native side is handed the proxy so callbacks are posted to the RenvaRia thread
		listenerProxy = new ListenerProxy();
		listenerProxy.listener = def.listener;
		def.listener = listenerProxy;

		// A zero return makes throwIfInvalidInstance below throw IllegalStateException out of the
		// constructor.
		cppConnectionPtr = cppConnectionConstruct(new WeakReference<>(this),
			platform.getCppPlatformPtr(), broker.getCppBrokerPtr(), def);
		// Restores the caller's listener in def, also when construction failed.
		def.listener = listenerProxy.listener;

		throwIfInvalidInstance();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();

		// dispose throws on a zero pointer, so finalize calls it only while the native object
		// exists.
		if(cppConnectionPtr != 0)
		{
			dispose();
		}
	}

	public void dispose()
	{
		throwIfInvalidInstance();

		cppConnectionDestroy(cppConnectionPtr);
		// After this, every public method throws here instead of passing a destroyed pointer to
		// native code.
		cppConnectionPtr = 0;
	}

	public boolean connect()
	{
		throwIfInvalidInstance();

		return cppConnectionConnect(cppConnectionPtr);
	}

	public void disconnect()
	{
		throwIfInvalidInstance();

		cppConnectionDisconnect(cppConnectionPtr);
	}

	public boolean isConnecting()
	{
		throwIfInvalidInstance();

		return cppConnectionIsConnecting(cppConnectionPtr);
	}

	public boolean isConnected()
	{
		throwIfInvalidInstance();

		return cppConnectionIsConnected(cppConnectionPtr);
	}

	/**
	 * Package-private, so only classes in this package can read the stop URL.
	 */
	URL getStopURL()
	{
		throwIfInvalidInstance();

		return cppConnectionGetStopURL(cppConnectionPtr);
	}

	/**
	 * The size is read from the native connection, not taken from the hostDisplayWidth given in
	 * Def.
	 */
	public int getHostDisplayWidth()
	{
		throwIfInvalidInstance();

		return cppConnectionGetHostDisplayWidth(cppConnectionPtr);
	}

	public int getHostDisplayHeight()
	{
		throwIfInvalidInstance();

		return cppConnectionGetHostDisplayHeight(cppConnectionPtr);
	}

	/**
	 * Returns the raw pointer without checking it, so it is 0 after dispose.
	 */
	long getCppConnectionPtr()
	{
		return cppConnectionPtr;
	}

	private void throwIfInvalidInstance()
	{
		if(cppConnectionPtr == 0)
		{
			throw new IllegalStateException("com.renvaria.Connection instance is invalid.");
		}
	}

	private static native long cppConnectionConstruct(WeakReference<Connection> thisObj, long cppPlatformPtr,
		long cppBrokerPtr, Def def);

	private static native void cppConnectionDestroy(long cppConnectionPtr);

	private static native boolean cppConnectionConnect(long cppConnectionPtr);

	private static native void cppConnectionDisconnect(long cppConnectionPtr);

	private static native boolean cppConnectionIsConnecting(long cppConnectionPtr);

	private static native boolean cppConnectionIsConnected(long cppConnectionPtr);

	private static native URL cppConnectionGetStopURL(long cppConnectionPtr);

	private static native int cppConnectionGetHostDisplayWidth(long cppConnectionPtr);

	private static native int cppConnectionGetHostDisplayHeight(long cppConnectionPtr);
}
