/*
 * Creates native OpenGL ES 1 or ES 2 renderers by passing the platform's native pointer, the loupe
 * and loupe mask bitmaps and, for ES 2, three GLSL sources to JNI functions, returning the native
 * renderer handle as a long.
 */
package com.renvaria;

import android.graphics.Bitmap;

final class RendererFactory
{
	static long createES1Renderer(
		Platform platform,
		Bitmap loupeBitmap,
		Bitmap loupeMaskBitmap)
	{
		return cppCreateES1Renderer(
			platform.getCppPlatformPtr(),
			loupeBitmap,
			loupeMaskBitmap);
	}
	
	static long createES2Renderer(
		Platform platform,
		Bitmap loupeBitmap,
		Bitmap loupeMaskBitmap,
		String glslVertexScreen,
		String glslFragmentScreen,
		String glslFragmentLoupe)
	{
		return cppCreateES2Renderer(
			platform.getCppPlatformPtr(),
			loupeBitmap,
			loupeMaskBitmap,
			glslVertexScreen,
			glslFragmentScreen,
			glslFragmentLoupe);
	}
	
	private static native long cppCreateES1Renderer(
		long platformPtr,
		Bitmap loupeBitmap,
		Bitmap loupeMaskBitmap);
	
	private static native long cppCreateES2Renderer(
		long platformPtr,
		Bitmap loupeBitmap,
		Bitmap loupeMaskBitmap,
		String glslVertexScreen,
		String glslFragmentScreen,
		String glslFragmentLoupe);
	
	static
	{
		// Runs when the class is initialized, so the native library is loaded before either native
		// method can be called.
		System.loadLibrary("renvaria");
	}
}
