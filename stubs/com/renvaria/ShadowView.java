/*
 * Stand-in for the native engine librenvaria: View's native methods. It keeps the loupe and the
 * renderer that the view is given, moves the loupe with the touch, and turns a tap into a click
 * on the page that goes to the host.
 */
package com.renvaria;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(View.class)
public class ShadowView extends org.robolectric.shadows.ShadowGLSurfaceView
{
	/** How far, in pixels, a touch may move between down and up and still be a tap. */
	static final float TAP_SLOP = 10;

	static class State
	{
		WeakReference<View> view;
		boolean loupeEnabled;
		boolean loupeAutoDisableOnTouchRelease = true;
		PointF loupeSource = new PointF();
		RectF loupeSourceStruts = new RectF();
		PointF loupeDestCenterOffset = new PointF(0, -100);
		PointF loupeDestSize = new PointF(200, 200);
		long cppRendererPtr;
		double rendererDelay;
		boolean renderingEnabled;
		int viewportWidth;
		int viewportHeight;
		float viewportDpi;
		PointF touchDown;
	}

	@Implementation
	protected static View cppViewToJavaView(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return state != null ? state.view.get() : null;
	}

	@Implementation
	protected static long cppViewConstruct(final WeakReference<View> view, final long cppPlatformPtr)
	{
		final State state = new State();
		state.view = view;
		return StubEngine.add(state);
	}

	@Implementation
	protected static void cppViewDestroy(final long cppViewPtr)
	{
		StubEngine.remove(cppViewPtr);
	}

	@Implementation
	protected static boolean cppViewHasRenderer(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return state.cppRendererPtr != 0;
	}

	@Implementation
	protected static void cppViewDestroyRenderer(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		StubEngine.remove(state.cppRendererPtr);
		state.cppRendererPtr = 0;
	}

	@Implementation
	protected static void cppViewEnableRendering(final long cppViewPtr, final boolean shouldEnableRendering)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.renderingEnabled = shouldEnableRendering;
	}

	@Implementation
	protected static boolean cppViewIsRenderingEnabled(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return state.renderingEnabled;
	}

	/** Draws nothing: there is no GL surface here. Tells whether a frame would have been drawn. */
	@Implementation
	protected static boolean cppViewInvokeRenderer(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return state.cppRendererPtr != 0;
	}

	@Implementation
	protected static void cppViewUpdateRendererViewport(final long cppViewPtr, final int width, final int height, final float dpi)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.viewportWidth = width;
		state.viewportHeight = height;
		state.viewportDpi = dpi;
	}

	@Implementation
	protected static void cppViewSetRenderer(final long cppViewPtr, final long cppRendererPtr, final double delay)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.cppRendererPtr = cppRendererPtr;
		state.rendererDelay = delay;
	}

	@Implementation
	protected static void cppOnTouch(final long cppViewPtr, final MotionEvent ev)
	{
		final State state = StubEngine.get(cppViewPtr);
		final PointF point = new PointF(ev.getX(), ev.getY());
		final int action = ev.getActionMasked();
		if (state.loupeEnabled)
		{
			state.loupeSource = point;
			if (action == MotionEvent.ACTION_UP && state.loupeAutoDisableOnTouchRelease)
			{
				cppViewEnableLoupe(cppViewPtr, false);
			}
		}
		else if (action == MotionEvent.ACTION_DOWN)
		{
			state.touchDown = point;
		}
		else if (action == MotionEvent.ACTION_UP && state.touchDown != null
			&& Math.abs(point.x - state.touchDown.x) <= TAP_SLOP && Math.abs(point.y - state.touchDown.y) <= TAP_SLOP)
		{
			state.touchDown = null;
			click(cppViewPtr, point);
		}
	}

	/** A tap asks the controller of this view whether to click, then clicks at the page point. */
	private static void click(final long cppViewPtr, final PointF point)
	{
		final ShadowController.State controllerState = ShadowController.holdingView(cppViewPtr);
		if (controllerState == null)
		{
			return;
		}
		final Controller controller = controllerState.controller.get();
		final ShadowPageInfo.State page = StubEngine.get(controllerState.cppPageInfoPtr);
		final int x = Math.round(page.srcX + point.x / page.scale);
		final int y = Math.round(page.srcY + point.y / page.scale);
		final boolean allowed = ReflectionHelpers.callInstanceMethod(controller, "shouldAllowMouseClick",
			ClassParameter.from(int.class, x), ClassParameter.from(int.class, y));
		if (allowed)
		{
			final ControllerListener listenerProxy = ReflectionHelpers.getField(controller, "listenerProxy");
			listenerProxy.onMouseClicked(controller, x, y);
			controllerState.hostReceived.add("click:" + x + "," + y);
		}
	}

	@Implementation
	protected static boolean cppViewIsLoupeEnabled(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return state.loupeEnabled;
	}

	/** Tells the controller that holds this view, through its hook, like JNI. */
	@Implementation
	protected static void cppViewEnableLoupe(final long cppViewPtr, final boolean isEnabled)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.loupeEnabled = isEnabled;
		final ShadowController.State controllerState = ShadowController.holdingView(cppViewPtr);
		if (controllerState != null)
		{
			ReflectionHelpers.callInstanceMethod(controllerState.controller.get(), "onLoupeEnabledOrDisabled",
				ClassParameter.from(boolean.class, isEnabled));
		}
	}

	@Implementation
	protected static boolean cppViewShouldAutoDisableLoupeOnTouchRelease(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return state.loupeAutoDisableOnTouchRelease;
	}

	@Implementation
	protected static void cppViewSetLoupeAutoDisableOnTouchRelease(final long cppViewPtr, final boolean autoDisableOnTouchRelease)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.loupeAutoDisableOnTouchRelease = autoDisableOnTouchRelease;
	}

	@Implementation
	protected static PointF cppViewGetLoupeSource(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return new PointF(state.loupeSource.x, state.loupeSource.y);
	}

	@Implementation
	protected static void cppViewSetLoupeSource(final long cppViewPtr, final PointF source)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.loupeSource = new PointF(source.x, source.y);
	}

	@Implementation
	protected static RectF cppViewGetLoupeSourceStruts(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return new RectF(state.loupeSourceStruts);
	}

	@Implementation
	protected static void cppViewSetLoupeSourceStruts(final long cppViewPtr, final RectF sourceStruts)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.loupeSourceStruts = new RectF(sourceStruts);
	}

	@Implementation
	protected static PointF cppViewGetLoupeDestCenterOffset(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return new PointF(state.loupeDestCenterOffset.x, state.loupeDestCenterOffset.y);
	}

	@Implementation
	protected static void cppViewSetLoupeDestCenterOffset(final long cppViewPtr, final PointF destCenterOffset)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.loupeDestCenterOffset = new PointF(destCenterOffset.x, destCenterOffset.y);
	}

	@Implementation
	protected static PointF cppViewGetLoupeDestSize(final long cppViewPtr)
	{
		final State state = StubEngine.get(cppViewPtr);
		return new PointF(state.loupeDestSize.x, state.loupeDestSize.y);
	}

	@Implementation
	protected static void cppViewSetLoupeDestSize(final long cppViewPtr, final PointF destSize)
	{
		final State state = StubEngine.get(cppViewPtr);
		state.loupeDestSize = new PointF(destSize.x, destSize.y);
	}
}
