/*
 * Stand-in for the native engine librenvaria: PageInfo's native methods, which keep its fields.
 */
package com.renvaria;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PageInfo.class)
public class ShadowPageInfo
{
	static class State
	{
		WeakReference<PageInfo> pageInfo;
		float srcX;
		float srcY;
		float srcWidth;
		float srcHeight;
		float scale = 1;
		float clientOffsetX;
		float clientOffsetY;
	}

	@Implementation
	protected static long cppPageInfoConstruct(WeakReference<PageInfo> thisObj, long cppPlatformPtr)
	{
		final State state = new State();
		state.pageInfo = thisObj;
		return StubEngine.add(state);
	}

	@Implementation
	protected static PageInfo cppPageInfoToJavaPageInfo(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state != null ? state.pageInfo.get() : null;
	}

	@Implementation
	protected static float cppPageInfoGetSrcX(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state.srcX;
	}

	@Implementation
	protected static void cppPageInfoSetSrcX(long cppPageInfoPtr, float srcX)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		state.srcX = srcX;
	}

	@Implementation
	protected static float cppPageInfoGetSrcY(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state.srcY;
	}

	@Implementation
	protected static void cppPageInfoSetSrcY(long cppPageInfoPtr, float srcY)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		state.srcY = srcY;
	}

	@Implementation
	protected static float cppPageInfoGetSrcWidth(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state.srcWidth;
	}

	@Implementation
	protected static void cppPageInfoSetSrcWidth(long cppPageInfoPtr, float srcWidth)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		state.srcWidth = srcWidth;
	}

	@Implementation
	protected static float cppPageInfoGetSrcHeight(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state.srcHeight;
	}

	@Implementation
	protected static void cppPageInfoSetSrcHeight(long cppPageInfoPtr, float srcHeight)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		state.srcHeight = srcHeight;
	}

	@Implementation
	protected static float cppPageInfoGetScale(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state.scale;
	}

	@Implementation
	protected static void cppPageInfoSetScale(long cppPageInfoPtr, float scale)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		state.scale = scale;
	}

	@Implementation
	protected static float cppPageInfoGetClientOffsetX(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state.clientOffsetX;
	}

	@Implementation
	protected static void cppPageInfoSetClientOffsetX(long cppPageInfoPtr, float clientOffsetX)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		state.clientOffsetX = clientOffsetX;
	}

	@Implementation
	protected static float cppPageInfoGetClientOffsetY(long cppPageInfoPtr)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		return state.clientOffsetY;
	}

	@Implementation
	protected static void cppPageInfoSetClientOffsetY(long cppPageInfoPtr, float clientOffsetY)
	{
		final State state = StubEngine.get(cppPageInfoPtr);
		state.clientOffsetY = clientOffsetY;
	}
}
