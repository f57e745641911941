/*
 * Wraps a native page-info object and exposes its view geometry as float properties: the source
 * rect in page pixels, the page-to-view scale and the client offset. The constructor asks the
 * native side to build the object for a given platform and keeps the returned pointer. Every
 * accessor checks that pointer before passing it to a static native call, so the state lives only
 * on the native side and nothing is cached in Java. Setters forward their value unchanged, with no
 * range checks here.
 */
package com.renvaria;

import java.lang.ref.WeakReference;

/**
 * Which part of the remote page is shown, and at what scale: a source rect in page pixels, the
 * scale from page to view pixels, and the client offset of the shown part.
 */
public class PageInfo
{
	/**
	 * Loads the native library when the class is first initialized, before any native method below
	 * can be bound; if loading fails, class initialization fails with it.
	 */
	static
	{
		System.loadLibrary("renvaria");
	}

	/**
	 * Address of the native object; only the constructor assigns it, and 0 marks an instance whose
	 * native side was not built.
	 */
	private long cppPageInfoPtr;

	PageInfo(final Platform platform)
	{
		// The peer is handed over as a weak reference, which by itself does not keep this object
		// reachable; the platform's pointer ties the new object to that platform's native engine.
		cppPageInfoPtr = cppPageInfoConstruct(new WeakReference<>(this), platform.getCppPlatformPtr());
		// A zero pointer means native construction failed.
		throwIfInvalidInstance();
	}

	/**
	 * Returns the Java peer of a native page info, or null for pointer 0.
	 */
	static PageInfo getPageInfoFromCppPageInfoPtr(final long cppPageInfoPtr)
	{
		// The lookup from a native pointer back to its Java object is done entirely by the native
		// side.
		return cppPageInfoToJavaPageInfo(cppPageInfoPtr);
	}

	long getCppPageInfoPtr()
	{
		// The raw pointer is returned for package code without the check that the public accessors
		// make.
		return cppPageInfoPtr;
	}

	public float getSrcX()
	{
		// The check comes first in every accessor, so a zero pointer throws IllegalStateException
		// here instead of reaching native code.
		throwIfInvalidInstance();
		return cppPageInfoGetSrcX(cppPageInfoPtr);
	}

	public void setSrcX(final float srcX)
	{
		throwIfInvalidInstance();
		cppPageInfoSetSrcX(cppPageInfoPtr, srcX);
	}

	public float getSrcY()
	{
		throwIfInvalidInstance();
		return cppPageInfoGetSrcY(cppPageInfoPtr);
	}

	public void setSrcY(final float srcY)
	{
		throwIfInvalidInstance();
		cppPageInfoSetSrcY(cppPageInfoPtr, srcY);
	}

	public float getSrcWidth()
	{
		throwIfInvalidInstance();
		return cppPageInfoGetSrcWidth(cppPageInfoPtr);
	}

	public void setSrcWidth(final float srcWidth)
	{
		throwIfInvalidInstance();
		cppPageInfoSetSrcWidth(cppPageInfoPtr, srcWidth);
	}

	public float getSrcHeight()
	{
		throwIfInvalidInstance();
		return cppPageInfoGetSrcHeight(cppPageInfoPtr);
	}

	public void setSrcHeight(final float srcHeight)
	{
		throwIfInvalidInstance();
		cppPageInfoSetSrcHeight(cppPageInfoPtr, srcHeight);
	}

	public float getScale()
	{
		throwIfInvalidInstance();
		return cppPageInfoGetScale(cppPageInfoPtr);
	}

	public void setScale(final float scale)
	{
		throwIfInvalidInstance();
		cppPageInfoSetScale(cppPageInfoPtr, scale);
	}

	public float getClientOffsetX()
	{
		throwIfInvalidInstance();
		return cppPageInfoGetClientOffsetX(cppPageInfoPtr);
	}

	public void setClientOffsetX(final float clientOffsetX)
	{
		throwIfInvalidInstance();
		cppPageInfoSetClientOffsetX(cppPageInfoPtr, clientOffsetX);
	}

	public float getClientOffsetY()
	{
		throwIfInvalidInstance();
		return cppPageInfoGetClientOffsetY(cppPageInfoPtr);
	}

	public void setClientOffsetY(final float clientOffsetY)
	{
		throwIfInvalidInstance();
		cppPageInfoSetClientOffsetY(cppPageInfoPtr, clientOffsetY);
	}

	private void throwIfInvalidInstance()
	{
		// Only a zero pointer fails the check; any non-zero value is passed on as it is.
		if (cppPageInfoPtr == 0)
		{
			throw new IllegalStateException("com.renvaria.PageInfo instance is invalid.");
		}
	}

	/**
	 * Every native method is static and takes the pointer explicitly, so the Java object itself is
	 * passed only at construction.
	 */
	private static native long cppPageInfoConstruct(WeakReference<PageInfo> thisObj, long cppPlatformPtr);

	private static native PageInfo cppPageInfoToJavaPageInfo(long cppPageInfoPtr);

	private static native float cppPageInfoGetSrcX(long cppPageInfoPtr);

	private static native void cppPageInfoSetSrcX(long cppPageInfoPtr, float srcX);

	private static native float cppPageInfoGetSrcY(long cppPageInfoPtr);

	private static native void cppPageInfoSetSrcY(long cppPageInfoPtr, float srcY);

	private static native float cppPageInfoGetSrcWidth(long cppPageInfoPtr);

	private static native void cppPageInfoSetSrcWidth(long cppPageInfoPtr, float srcWidth);

	private static native float cppPageInfoGetSrcHeight(long cppPageInfoPtr);

	private static native void cppPageInfoSetSrcHeight(long cppPageInfoPtr, float srcHeight);

	private static native float cppPageInfoGetScale(long cppPageInfoPtr);

	private static native void cppPageInfoSetScale(long cppPageInfoPtr, float scale);

	private static native float cppPageInfoGetClientOffsetX(long cppPageInfoPtr);

	private static native void cppPageInfoSetClientOffsetX(long cppPageInfoPtr, float clientOffsetX);

	private static native float cppPageInfoGetClientOffsetY(long cppPageInfoPtr);

	private static native void cppPageInfoSetClientOffsetY(long cppPageInfoPtr, float clientOffsetY);
}
