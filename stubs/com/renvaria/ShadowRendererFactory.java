/*
 * Stand-in for the native engine librenvaria: RendererFactory's native methods. A renderer is a
 * handle that keeps what it was given; there is no GL surface to draw on here.
 */
package com.renvaria;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RendererFactory.class)
public class ShadowRendererFactory
{
	static class State
	{
		int glesVersion;
		Bitmap loupeBitmap;
		Bitmap loupeMaskBitmap;
		String glslVertexScreen;
		String glslFragmentScreen;
		String glslFragmentLoupe;
	}

	@Implementation
	protected static long cppCreateES1Renderer(long platformPtr, Bitmap loupeBitmap, Bitmap loupeMaskBitmap)
	{
		return cppCreateES2Renderer(platformPtr, loupeBitmap, loupeMaskBitmap, null, null, null);
	}

	@Implementation
	protected static long cppCreateES2Renderer(long platformPtr, Bitmap loupeBitmap, Bitmap loupeMaskBitmap,
		String glslVertexScreen, String glslFragmentScreen, String glslFragmentLoupe)
	{
		final State state = new State();
		state.glesVersion = glslVertexScreen != null ? 2 : 1;
		state.loupeBitmap = loupeBitmap;
		state.loupeMaskBitmap = loupeMaskBitmap;
		state.glslVertexScreen = glslVertexScreen;
		state.glslFragmentScreen = glslFragmentScreen;
		state.glslFragmentLoupe = glslFragmentLoupe;
		return StubEngine.add(state);
	}
}
