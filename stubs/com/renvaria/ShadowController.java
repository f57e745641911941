/*
 * Stand-in for the native engine librenvaria: Controller's native methods. What the app sends to
 * the host (commands, key and unicode events, clicks) goes onto a list that runs and tests read.
 */
package com.renvaria;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Controller.class)
public class ShadowController
{
	static class State
	{
		WeakReference<Controller> controller;
		Controller.SwipeMode oneTouchSwipeMode = Controller.SwipeMode.NONE;
		Controller.SwipeMode twoTouchSwipeMode = Controller.SwipeMode.NONE;
		Controller.TwoTouchTap twoTouchTap = Controller.TwoTouchTap.NONE;
		int pixelsPerSwipeScrollEvent;
		long cppPageInfoPtr;
		long cppViewPtr;
		long cppConnectionPtr;
		int viewWidth;
		int viewHeight;
		final List<String> hostReceived = new ArrayList<>();
	}

	/** What the host received from this controller, in order: "command:", "key:0x", "unicode:", "click:". */
	public static List<String> hostReceived(final Controller controller)
	{
		final State state = StubEngine.get(controller.getCppControllerPtr());
		return state.hostReceived;
	}

	/** The controllers whose connection is the given one. */
	static List<Controller> holding(final long cppConnectionPtr)
	{
		final List<Controller> controllers = new ArrayList<>();
		for (final State state : StubEngine.all(State.class))
		{
			if (state.cppConnectionPtr == cppConnectionPtr)
			{
				controllers.add(state.controller.get());
			}
		}
		return controllers;
	}

	/** The state of the controller whose view is the given one, or null. */
	static State holdingView(final long cppViewPtr)
	{
		for (final State state : StubEngine.all(State.class))
		{
			if (state.cppViewPtr == cppViewPtr)
			{
				return state;
			}
		}
		return null;
	}

	@Implementation
	protected static long cppControllerConstruct(final WeakReference<Controller> controller, final long platformPtr)
	{
		final State state = new State();
		state.controller = controller;
		return StubEngine.add(state);
	}

	@Implementation
	protected static void cppControllerDestroy(final long controllerPtr)
	{
		StubEngine.remove(controllerPtr);
	}

	@Implementation
	protected static void cppControllerSetOneTouchSwipeMode(long controllerPtr, Controller.SwipeMode swipeMode)
	{
		final State state = StubEngine.get(controllerPtr);
		state.oneTouchSwipeMode = swipeMode;
	}

	@Implementation
	protected static void cppControllerSetTwoTouchSwipeMode(long controllerPtr, Controller.SwipeMode swipeMode)
	{
		final State state = StubEngine.get(controllerPtr);
		state.twoTouchSwipeMode = swipeMode;
	}

	@Implementation
	protected static Controller.SwipeMode cppControllerGetOneTouchSwipeMode(long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		return state.oneTouchSwipeMode;
	}

	@Implementation
	protected static Controller.SwipeMode cppControllerGetTwoTouchSwipeMode(long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		return state.twoTouchSwipeMode;
	}

	@Implementation
	protected static void cppControllerSetTwoTouchTap(long controllerPtr, Controller.TwoTouchTap twoTouchTap)
	{
		final State state = StubEngine.get(controllerPtr);
		state.twoTouchTap = twoTouchTap;
	}

	@Implementation
	protected static Controller.TwoTouchTap cppControllerGetTwoTouchTap(long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		return state.twoTouchTap;
	}

	/** The engine handles none of the app's messages. */
	@Implementation
	protected static boolean cppProcessServerMessage(long controllerPtr, byte[] data)
	{
		return false;
	}

	@Implementation
	protected static long cppControllerGetPageInfo(final long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		return state.cppPageInfoPtr;
	}

	@Implementation
	protected static void cppControllerSetPageInfo(final long controllerPtr, final long pageInfo)
	{
		final State state = StubEngine.get(controllerPtr);
		final long old = state.cppPageInfoPtr;
		state.cppPageInfoPtr = pageInfo;
		reassign(state, "PageInfo", PageInfo.class, PageInfo::getPageInfoFromCppPageInfoPtr, old, pageInfo);
	}

	@Implementation
	protected static long cppControllerGetView(final long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		return state.cppViewPtr;
	}

	@Implementation
	protected static void cppControllerSetView(final long controllerPtr, final long viewPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		final long old = state.cppViewPtr;
		state.cppViewPtr = viewPtr;
		reassign(state, "View", View.class, View::cppViewToJavaView, old, viewPtr);
	}

	@Implementation
	protected static long cppControllerGetConnection(final long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		return state.cppConnectionPtr;
	}

	@Implementation
	protected static void cppControllerSetConnection(final long controllerPtr, final long connectionPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		final long old = state.cppConnectionPtr;
		state.cppConnectionPtr = connectionPtr;
		reassign(state, "Connection", Connection.class, ShadowConnection::connectionOf, old, connectionPtr);
	}

	/** Like JNI, tells the controller through its hooks which peer it lost and which it got. */
	private static <T> void reassign(final State state, final String kind, final Class<T> type, final LongFunction<T> peer,
		final long oldPtr, final long newPtr)
	{
		if (oldPtr == newPtr)
		{
			return;
		}
		final Controller controller = state.controller.get();
		if (oldPtr != 0)
		{
			ReflectionHelpers.callInstanceMethod(controller, "onUnassigning" + kind, ClassParameter.from(type, peer.apply(oldPtr)));
		}
		if (newPtr != 0)
		{
			ReflectionHelpers.callInstanceMethod(controller, "onAssigned" + kind, ClassParameter.from(type, peer.apply(newPtr)));
		}
	}

	@Implementation
	protected static void cppControllerOnViewResized(final long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		final View view = View.cppViewToJavaView(state.cppViewPtr);
		if (view != null)
		{
			state.viewWidth = view.getWidth();
			state.viewHeight = view.getHeight();
		}
	}

	@Implementation
	protected static void cppControllerSetPixelsPerSwipeScrollEvent(final long controllerPtr, final int pixelsPerSwipeScrollEvent)
	{
		final State state = StubEngine.get(controllerPtr);
		state.pixelsPerSwipeScrollEvent = pixelsPerSwipeScrollEvent;
	}

	@Implementation
	protected static int cppControllerGetPixelsPerSwipeScrollEvent(final long controllerPtr)
	{
		final State state = StubEngine.get(controllerPtr);
		return state.pixelsPerSwipeScrollEvent;
	}

	@Implementation
	protected static void cppControllerSendCommand(final long controllerPtr, final String commandText)
	{
		final State state = StubEngine.get(controllerPtr);
		state.hostReceived.add("command:" + commandText);
	}

	/**
	 * The key events of Android's virtual keyboard for the char, as scancodes: each key's codes
	 * forwards on press, backwards and with KEYUP_MASK on release.
	 */
	@Implementation
	protected static int[] cppUnicodeToScancodes(final long controllerPtr, final char unicode)
	{
		final KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[] { unicode });
		final List<Integer> scancodes = new ArrayList<>();
		for (final KeyEvent event : events != null ? events : new KeyEvent[0])
		{
			final char[] codes = RemoteScancode.KEY_CODE_MAP.get(event.getKeyCode());
			final boolean isKeyDown = event.getAction() == KeyEvent.ACTION_DOWN;
			for (int i = 0; codes != null && i < codes.length; i++)
			{
				scancodes.add(isKeyDown ? codes[i] : codes[codes.length - 1 - i] | RemoteScancode.KEYUP_MASK);
			}
		}
		return scancodes.stream().mapToInt(Integer::intValue).toArray();
	}

	@Implementation
	protected static void cppSendKeyEvent(final long controllerPtr, final int scancode)
	{
		final State state = StubEngine.get(controllerPtr);
		state.hostReceived.add(String.format("key:0x%02x", scancode));
	}

	@Implementation
	protected static void cppSendUnicodeEvent(final long controllerPtr, final int unicode)
	{
		final State state = StubEngine.get(controllerPtr);
		state.hostReceived.add("unicode:" + unicode);
	}
}
