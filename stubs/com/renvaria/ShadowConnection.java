/*
 * Stand-in for the native engine librenvaria: Connection's native methods. Connecting succeeds
 * on the next turn of the main looper when the broker's device is registered, and fails with a
 * CONNECTION failure when it is not; the stand-in host's display is 1024x768.
 */
package com.renvaria;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(Connection.class)
public class ShadowConnection
{
	static final int HOST_DISPLAY_WIDTH = 1024;
	static final int HOST_DISPLAY_HEIGHT = 768;

	static class State
	{
		WeakReference<Connection> connection;
		long cppBrokerPtr;
		ConnectionListener listenerProxy;
		String openUrlString;
		Map<String, String> customParams;
		int hostDisplayWidth;
		int hostDisplayHeight;
		boolean connecting;
		boolean connected;
	}

	/** The custom params that the connection was made with, e.g. the sign-on. */
	public static Map<String, String> customParams(final Connection connection)
	{
		final State state = StubEngine.get(connection.getCppConnectionPtr());
		return state.customParams;
	}

	/** The Java peer of a connection handle, or null. */
	static Connection connectionOf(final long cppConnectionPtr)
	{
		final State state = StubEngine.get(cppConnectionPtr);
		return state != null ? state.connection.get() : null;
	}

	@Implementation
	protected static long cppConnectionConstruct(WeakReference<Connection> thisObj, long cppPlatformPtr,
		long cppBrokerPtr, Connection.Def def)
	{
		if (cppBrokerPtr == 0)
		{
			return 0;
		}
		final State state = new State();
		state.connection = thisObj;
		state.cppBrokerPtr = cppBrokerPtr;
		state.listenerProxy = def.listener;
		state.openUrlString = def.openUrlString;
		state.customParams = def.customParams;
		state.hostDisplayWidth = def.hostDisplayWidth != 0 ? def.hostDisplayWidth : HOST_DISPLAY_WIDTH;
		state.hostDisplayHeight = def.hostDisplayHeight != 0 ? def.hostDisplayHeight : HOST_DISPLAY_HEIGHT;
		return StubEngine.add(state);
	}

	@Implementation
	protected static void cppConnectionDestroy(long cppConnectionPtr)
	{
		StubEngine.remove(cppConnectionPtr);
	}

	@Implementation
	protected static boolean cppConnectionConnect(long cppConnectionPtr)
	{
		final State state = StubEngine.get(cppConnectionPtr);
		if (state.connecting || state.connected)
		{
			return false;
		}
		state.connecting = true;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (StubEngine.get(cppConnectionPtr) != state || !state.connecting)
			{
				return;
			}
			state.connecting = false;
			final ShadowBroker.State broker = StubEngine.get(state.cppBrokerPtr);
			if (broker != null && broker.uid != null)
			{
				state.connected = true;
				final Map<String, Object> params = new HashMap<>();
				if (state.openUrlString != null)
				{
					params.put("url", state.openUrlString);
				}
				state.listenerProxy.onConnectionSucceeded(state.connection.get(), params);
				for (final Controller controller : ShadowController.holding(cppConnectionPtr))
				{
					ReflectionHelpers.callInstanceMethod(controller, "onStartingClient");
				}
			}
			else
			{
				final Map<String, Object> params = new HashMap<>();
				params.put("message", "This device is not registered with the broker.");
				state.listenerProxy.onConnectionFailed(state.connection.get(), ConnectionListener.FailureType.CONNECTION, params);
			}
		});
		return true;
	}

	@Implementation
	protected static void cppConnectionDisconnect(long cppConnectionPtr)
	{
		final State state = StubEngine.get(cppConnectionPtr);
		state.connecting = false;
		state.connected = false;
		state.listenerProxy.onConnectionDisconnected(state.connection.get());
		for (final Controller controller : ShadowController.holding(cppConnectionPtr))
		{
			ReflectionHelpers.callInstanceMethod(controller, "onStoppedClient");
			final ControllerListener controllerProxy = ReflectionHelpers.getField(controller, "listenerProxy");
			controllerProxy.onStopped(controller);
		}
	}

	@Implementation
	protected static boolean cppConnectionIsConnecting(long cppConnectionPtr)
	{
		final State state = StubEngine.get(cppConnectionPtr);
		return state.connecting;
	}

	@Implementation
	protected static boolean cppConnectionIsConnected(long cppConnectionPtr)
	{
		final State state = StubEngine.get(cppConnectionPtr);
		return state.connected;
	}

	@Implementation
	protected static int cppConnectionGetHostDisplayWidth(long cppConnectionPtr)
	{
		final State state = StubEngine.get(cppConnectionPtr);
		return state.hostDisplayWidth;
	}

	@Implementation
	protected static int cppConnectionGetHostDisplayHeight(long cppConnectionPtr)
	{
		final State state = StubEngine.get(cppConnectionPtr);
		return state.hostDisplayHeight;
	}
}
