/*
 * Wraps a native broker object, held as a pointer, and forwards device registration, registration
 * status and URL signing to native methods. The constructor puts an inner proxy in place of the
 * caller's listener in Def while the native object is built, then puts the caller's listener back.
 * The proxy reposts callbacks through Platform.callOnRenvaRiaThreadAsync. Each public method first
 * checks that the pointer is nonzero and throws IllegalStateException otherwise. dispose destroys
 * the native object and zeroes the pointer, and finalize disposes any instance that is still live.
 */
package com.renvaria;

import java.lang.ref.WeakReference;
import java.net.URL;

public class Broker
{
	static
	{
		System.loadLibrary("renvaria");
	}

	public static class Def
	{
		public URL serverUrl;
		public String productKey;
		public String productSecret;
		public BrokerListener listener;
	}

	/**
	 * Zero means the native construction returned nothing or dispose has already run;
	 * throwIfInvalidInstance tests only this value.
	 */
	private long cppBrokerPtr;
	private Platform platform;
	private ListenerProxy listenerProxy;

	/**
	 * Native callbacks go through this proxy and are re-posted with callOnRenvaRiaThreadAsync,
	 * so the user listener only runs on the RenvaRia thread. If no listener is set, the callback
	 * is dropped.
	 */
	private class ListenerProxy implements BrokerListener
	{
		BrokerListener listener;

		@Override
		public void onBrokerRegisteredDevice(Broker broker, String uid)
		{
			if(listener != null)
			{
				class LocalRunnable implements Runnable
				{
					String uid;

					@Override
					public void run()
					{
						// The listener is handed the enclosing Broker, not the broker argument
						// from the native call.
						listener.onBrokerRegisteredDevice(Broker.this, uid);
					}
				}

				LocalRunnable runnable = new LocalRunnable();
				// The uid is copied into a field so the runnable still has it when it runs later
				// on the RenvaRia thread.
				runnable.uid = uid;
				broker.platform.callOnRenvaRiaThreadAsync(runnable);
			}
		}

		@Override
		public void onBrokerRegisterDeviceFailed(Broker broker)
		{
			if(listener != null)
			{
				class LocalRunnable implements Runnable
				{
					@Override
					public void run()
					{
						listener.onBrokerRegisterDeviceFailed(Broker.this);
					}
				}

				broker.platform.callOnRenvaRiaThreadAsync(new LocalRunnable());
			}
		}
	}

	Broker(Platform platform, Def def)
	{
		this.platform = platform;

		// The native side is handed the proxy so callbacks are posted to the RenvaRia thread
		listenerProxy = new ListenerProxy();
		listenerProxy.listener = def.listener;
		def.listener = listenerProxy;

		// A zero return makes throwIfInvalidInstance below throw IllegalStateException out of the
		// constructor.
		cppBrokerPtr = cppBrokerConstruct(new WeakReference<>(this), platform.getCppPlatformPtr(), def);
		// Puts the caller's own listener back into def, also when construction failed.
		def.listener = listenerProxy.listener;

		throwIfInvalidInstance();
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();

		// dispose throws on a zero pointer, so finalize calls it only while the native object
		// still exists.
		if(cppBrokerPtr != 0)
		{
			dispose();
		}
	}

	public void dispose()
	{
		throwIfInvalidInstance();

		cppBrokerDestroy(cppBrokerPtr);
		// Zeroing the pointer makes later calls, including a second dispose, throw here instead of
		// passing a destroyed pointer to native code.
		cppBrokerPtr = 0;
	}

	public void registerDevice()
	{
		throwIfInvalidInstance();

		cppBrokerRegisterDevice(cppBrokerPtr);
	}

	public boolean isDeviceRegistered()
	{
		throwIfInvalidInstance();

		return cppBrokerIsDeviceRegistered(cppBrokerPtr);
	}

	public static class SignedRequestInfo
	{
		public String queryString;

		public URL url;

		/**
		 * The constructor is not public, so code outside the package gets instances only from
		 * signUrlAndGetQueryString.
		 */
		SignedRequestInfo()
		{

		}
	}

	public SignedRequestInfo signUrlAndGetQueryString(String httpMethod, URL url)
	{
		throwIfInvalidInstance();

		return cppBrokerSignUrlAndGetQueryString(cppBrokerPtr, httpMethod, url);
	}

	/**
	 * Connection's constructor uses this to hand the native broker to its native constructor;
	 * unlike the public methods it does not check the pointer, so it returns 0 after dispose.
	 */
	long getCppBrokerPtr()
	{
		return cppBrokerPtr;
	}

	private void throwIfInvalidInstance()
	{
		if(cppBrokerPtr == 0)
		{
			throw new IllegalStateException("com.renvaria.Broker instance is invalid.");
		}
	}

	private static native long cppBrokerConstruct(WeakReference<Broker> thisObj, long cppPlatformPtr, Def def);

	private static native void cppBrokerDestroy(long cppBrokerPtr);

	private static native void cppBrokerRegisterDevice(long cppBrokerPtr);

	private static native boolean cppBrokerIsDeviceRegistered(long cppBrokerPtr);

	private static native SignedRequestInfo cppBrokerSignUrlAndGetQueryString(long cppBrokerPtr, String httpMethod, URL url);
}
