package com.renvaria;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView backed by a C++ peer whose address is kept in cppViewPtr. Once dispose() zeroes
 * that pointer, public calls that check it throw IllegalStateException, while the GL callbacks and
 * touch handling silently skip native work.
 */
public class View extends GLSurfaceView {
	
    static {
        // The native library must be loaded before any native method of this class runs, including
        // cppViewConstruct in the constructor.
        System.loadLibrary("renvaria");
    }
    
    /**
     * The GL renderer of this view.
     */
    private Renderer renderer;
    
    /**
     * This flag is to determine whether the current GL Version is GLES 2.0 supported.
     * It will be set to true if GLES 2.0 is supported, and API level is larger than or equal to 8.
     */
    private boolean isGLES2Supported;
    
    /**
     * The holding platform which currently is attached to.
     */
    private Platform platform;

    /**
     * The SoftKeyboard instance which is currently attached to this view.
     */
    private SoftKeyboard softKeyboard;
    
    private PageInfo pageInfo;
    
    /**
     * A List of internal listeners.
     */
    private Vector<InternalListener> internalListeners;
    
    /**
     * The fixed update interval for the renderer, in seconds.
     */
    private final static float FRAME_INTERVAL = 1 / 30f;
    
    /**
     * The native pointer associated with the instance of the native counterpart class of
     * this objects.
     */
    private long cppViewPtr;
    
    /**
     * A ReentrantLock to ensure the atomic operations on the JAVA part of View.
     */
    private final static ReentrantLock lock = new ReentrantLock(true);
    
    /**
     * The peer receives only a WeakReference to this view, so holding it does not keep the view
     * reachable and finalize() can still run. A null platform fails at getCppPlatformPtr().
     */
    View(Context context, Platform platform)
    {
        super(context);
        
        this.platform = platform;
        
        // Create the vector for the view internal listeners.
        internalListeners = new Vector<InternalListener>();
        
        // Create the C++ instance of this object and keep the returned pointer.
        cppViewPtr = cppViewConstruct(new WeakReference<View>(this), platform.getCppPlatformPtr());
        // A zero pointer from cppViewConstruct makes the constructor throw, so a View is never
        // handed out without a peer.
        throwIfInvalidInstance();

        // Now set the touch listener.
        setOnTouchListener(new TouchListener());
        
        // setEGLContextClientVersion exists only from API level 8. Below that, isGLES2Supported
        // keeps its default of false and GLSurfaceView uses its default ES 1 context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	setGLVersionViaApiLevel8();
        }else{
        	assert(!isGLES2Supported);
        }
        
        // Must come before setRenderer(), which GLSurfaceView requires for the config chooser,
        // just as it does for the client version set above. false requests a config without a
        // depth buffer.
        setEGLConfigChooser(false);
        
        /** Create a new instance of the renderer. */
        renderer = new Renderer();
        
        /** Set this class to be the renderer. */
        setRenderer(renderer);
    }
    
    /**
     * This method is used to determine the OpenGL ES version we used through the API 8 and later versions.
     */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private void setGLVersionViaApiLevel8()
	{
		isGLES2Supported = platform.isGLES2Supported();
		// The same platform query decides between the ES 2 and ES 1 renderer in onSurfaceCreated,
		// so the context version and renderer type agree on API 8 and later.
		setEGLContextClientVersion(isGLES2Supported ? 2 : 1);
	}
    
    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
        
        /*
         * If dispose() wasn't explicitly called. cppViewPtr should not be
         * zero here. So let's dispose everything here and hope to be able
         * to make up for the oversight!
         */
        if (cppViewPtr != 0)
            dispose();
    }
    
    /**
     * Stop rendering and destroy the C++ peer object.
     */
    public void dispose()
    {
    	// The lock is static and fair, shared by every View and by the GL-thread callbacks.
    	// Disposing therefore waits for any frame, surface creation or viewport update in
    	// progress, and none can start until the peer is gone.
    	View.lock.lock();
    	try {
    		throwIfInvalidInstance();
    		
            // The renderer is stopped before the native renderer is destroyed. The lock is
            // reentrant, so stop() can take it again here.
            stopRenderer();
            renderer = null;
    		
    		/** We need to destroy the renderer object in our C++ peer instance. */
    		if( cppViewHasRenderer(cppViewPtr) ) {
    			cppViewDestroyRenderer(cppViewPtr);
    		
    			boolean hasRenderer = cppViewHasRenderer(cppViewPtr);
    			// cppViewPtr stays nonzero when this throws. The finally block still releases the
    			// lock.
    			if( hasRenderer ) throw new RuntimeException("View renderer wasn't destroyed properly");
    		}
    		
    		cppViewDestroy(cppViewPtr);
    		// From here on the touch listener and the GL callbacks see 0 and do nothing.
    		cppViewPtr = 0;
    	} finally {
    		View.lock.unlock();
    	}
    }
    
    /**
     * The view has been added to the view hierarchy.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (softKeyboard != null)
            softKeyboard.attachToViewHierarchy(this);
    }
    
    /**
     * The view is to be removed from the view hierarchy.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        // The keyboard is detached while the view is still attached, before the superclass tears
        // down window state.
        if (softKeyboard != null)
            softKeyboard.detachFromViewHierarchy();
        super.onDetachedFromWindow();
    }

    /**
     * Query whether the loupe is enabled.
     * @return <code>true</code> if the loupe is enabled, <code>false</code> otherwise.
     */
    public boolean isLoupeEnabled()
    {
        throwIfInvalidInstance();
        return cppViewIsLoupeEnabled(cppViewPtr);
    }

    /**
     * Enable or disable the loupe.
     * @param isEnabled is <code>true</code> if the loupe should be enables,
     *        <code>false</code> otherwise.
     */
    public void enableLoupe(final boolean isEnabled)
    {
        throwIfInvalidInstance();
        cppViewEnableLoupe(cppViewPtr, isEnabled);
    }

    /**
     * Enable the loupe.
     */
    public void enableLoupe()
    {
        enableLoupe(true);
    }

    /**
     * Disable the loupe.
     */
    public void disableLoupe()
    {
        enableLoupe(false);
    }

    /**
     * Query if the loupe should be automatically disabled when the touch is released.
     * @return <code>true</code> if the loupe should be automatically disabled,
     *         <code>false</code> otherwise.
     */
    public boolean shouldAutoDisableLoupeOnTouchRelease()
    {
        throwIfInvalidInstance();
        return cppViewShouldAutoDisableLoupeOnTouchRelease(cppViewPtr);
    }

    /**
     * Enable the loupe to automatically be disabled when the touch is released.
     * @param autoDisableOnTouchRelease is <code>true</code> if the loupe should be
     *        disabled when the touch is released, <code>false</code> otherwise.
     */
    public void setLoupeAutoDisableOnTouchRelease(final boolean autoDisableOnTouchRelease)
    {
        throwIfInvalidInstance();
        cppViewSetLoupeAutoDisableOnTouchRelease(cppViewPtr, autoDisableOnTouchRelease);
    }

    /**
     * Get the loupe's source point in the ABSOLUTE pixels.
     * @return the loupe's source point in the ABSOLUTE pixels.
     */
    public PointF getLoupeSource()
    {
        throwIfInvalidInstance();
        return cppViewGetLoupeSource(cppViewPtr);
    }

    /**
     * Set the loupe's source point in the ABSOLUTE pixels.
     * @param source the loupe's source point in the ABSOLUTE pixels.
     */
    public void setLoupeSource(final PointF source)
    {
        throwIfInvalidInstance();
        cppViewSetLoupeSource(cppViewPtr, source);
    }

    /**
     * Get the loupe's source struts area in the RELATIVE pixels.
     * @return the loupe's source struts area in the RELATIVE pixels.
     */
    public RectF getLoupeSourceStruts()
    {
        throwIfInvalidInstance();
        return cppViewGetLoupeSourceStruts(cppViewPtr);
    }

    /**
     * Set the loupe's source struts area in the RELATIVE pixels.
     * @param sourceStruts the loupe's source struts area in the RELATIVE pixels.
     */
    public void setLoupeSourceStruts(final RectF sourceStruts)
    {
        throwIfInvalidInstance();
        cppViewSetLoupeSourceStruts(cppViewPtr, sourceStruts);
    }

    /**
     * Get the loupe's destination center offset in the ABSOLUTE pixels.
     * @return the loupe's destination center offset in the ABSOLUTE pixels.
     */
    public PointF getLoupeDestCenterOffset()
    {
        throwIfInvalidInstance();
        return cppViewGetLoupeDestCenterOffset(cppViewPtr);
    }

    /**
     * Set the loupe's destination center offset in the ABSOLUTE pixels.
     * @param destCenterOffset the loupe's destination center offset in the ABSOLUTE pixels.
     */
    public void setLoupeDestCenterOffset(final PointF destCenterOffset)
    {
        throwIfInvalidInstance();
        cppViewSetLoupeDestCenterOffset(cppViewPtr, destCenterOffset);
    }

    /**
     * Get the loupe's destination size in the ABSOLUTE pixels.
     * @return the loupe's destination size in the ABSOLUTE pixels.
     */
    public PointF getLoupeDestSize()
    {
        throwIfInvalidInstance();
        return cppViewGetLoupeDestSize(cppViewPtr);
    }

    /**
     * Set the loupe's destination size in the ABSOLUTE pixels.
     * @param destSize the loupe's destination size in the ABSOLUTE pixels.
     */
    public void setLoupeDestSize(final PointF destSize)
    {
        throwIfInvalidInstance();
        cppViewSetLoupeDestSize(cppViewPtr, destSize);
    }
    
    /**
     * Let the renderer start drawing frames.
     */
    public void startRenderer()
    {
        renderer.start();
    }
    
    /**
     * Let the renderer stop drawing frames.
     */
    public void stopRenderer()
    {
        renderer.stop();
    }
    
    /**
     * Setup the underlying SoftKeyboard instance for this view.
     */
    void setSoftKeyboard(SoftKeyboard softKeyboard)
    {
        SoftKeyboard oldSoftKeyboard = this.softKeyboard;
        // Setting the same instance again is a no-op. Otherwise the old keyboard is detached
        // before the new one is attached, and passing null only detaches.
        if (oldSoftKeyboard != softKeyboard) {
            if (oldSoftKeyboard != null)
                oldSoftKeyboard.detachFromViewHierarchy();
            this.softKeyboard = softKeyboard;
            if (softKeyboard != null)
                softKeyboard.attachToViewHierarchy(this);
        }
    }
    
    /**
     * Get the pointer associated with the instance of the native counterpart
     * class of this object.
     */
    long getCppViewPtr()
    {
        return cppViewPtr;
    }

    /**
     * Add an internal listener.
     * @param listener The listener to be added to the current view.
     */
    void addInternalListener(final InternalListener listener)
    {
        // Vector allows duplicates, so a listener added twice is notified twice per size change.
        // remove() drops only the first occurrence.
        internalListeners.add(listener);
    }
    
    /** 
     * Remove a previously added internal listener. The listener is searched in
     * the listener list and removed if it exists.
     * @param listener The listener to be removed from the view.
     */
    void removeInternalListener(final InternalListener listener)
    {
        internalListeners.remove(listener);
    }
    
    /**
     * Measure the view with exact sizes, leaving room for the soft keyboard.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The mode bits of the widthMeasureSpec parameter.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // width and height are the specific aspects of the measure specs.
        int width, height;

        // Measure Width
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            // No size was specified, so take as much as possible.
            width = Integer.MAX_VALUE;
        } else {
            // Get the width according to the measureSpec
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        
        // The mode bits of the heightMeasureSpec parameter.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Measure Height
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            // No size was specified, so take as much as possible.
            height = Integer.MAX_VALUE;
        } else {
            // An UNSPECIFIED side becomes Integer.MAX_VALUE. Whatever the incoming mode, both
            // sides are passed on as EXACTLY. Example: 1200 px available with a 400 px keyboard
            // measures the view 800 px high.
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        
        // If the soft keyboard exists, we have to handle it in height.
        // Get the view's height by deducting the soft keyboard's height.
        height -= softKeyboard != null ? softKeyboard.getHeight() : 0;
        
        // Let the superclass measure with the exact sizes.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
    
    /** Callback invoked by Android when this view's size changes. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Notify the internal listeners of the new size.
        for (final InternalListener listener : internalListeners)
            listener.onSizeChanged(this, w, h, oldw, oldh);
    }

    private void handleResize() {}

    private boolean showBackground() {
        return false;
    }

    private void hideBackground() {}

    private void onAssignedPageInfo(PageInfo pageInfo) {
    	// pageInfo is held only between these two calls.
    	this.pageInfo = pageInfo;
    }
    
    private void onUnassigningPageInfo(PageInfo pageInfo)
    {
    	// The field is cleared regardless of which PageInfo is passed.
    	this.pageInfo = null;
    }
    
    private void throwIfInvalidInstance()
    {
        if (cppViewPtr == 0)
            throw new IllegalStateException("com.renvaria.View instance is invalid.");
    }
    
    /**
     * Convert the pointer of the native View to the java View.
     * @param cppViewPtr The pointer to the C++ view.
     * @return The java view corresponds to the given pointer.
     */
    static native View cppViewToJavaView(final long cppViewPtr);

    /**
     * Construct the C++ View peer object.
     * @param thisObj        A weak reference to this view.
     * @param cppPlatformPtr The pointer to the C++ platform object.
     */
    private static native long cppViewConstruct(final WeakReference<View> thisObj, final long cppPlatformPtr);

    /**
     * Destroy the C++ View peer object.
     */
    private static native void cppViewDestroy(final long cppViewPtr);

    /**
     * Is a renderer object hold in the C++ View object?
     */
    private static native boolean cppViewHasRenderer(final long cppViewPtr);
    
    /**
     * Destroy the renderer object held by the C++ View object.
     */
    private static native void cppViewDestroyRenderer(final long cppViewPtr);

    /**
     * Control and invoke the rendering of the C++ View object.
     */
    private static native void cppViewEnableRendering(final long cppViewPtr, final boolean shouldEnableRendering);
    private static native boolean cppViewIsRenderingEnabled(final long cppViewPtr);
    private static native boolean cppViewInvokeRenderer(final long cppViewPtr);
    
    /**
     * Tell the given renderer's rendering module to update its viewport.
     */
    private static native void cppViewUpdateRendererViewport(final long cppViewPtr, final int width, final int height, final float dpi);

    /**
     * Forward the raw Android touch event to the C++ Peer View object instance.
     */
    private static native void cppOnTouch(final long cppViewPtr, final MotionEvent ev);

    /**
     * Query whether the loupe is enabled or not.
     * @param cppViewPtr The C++ View pointer.
     * @return true when the loupe is enabled, false otherwise.
     */
    private static native boolean cppViewIsLoupeEnabled(final long cppViewPtr);

    /**
     * Enable or disable the loupe.
     * @param cppViewPtr The C++ View pointer.
     * @param isEnabled Should the loupe be enabled?
     */
    private static native void cppViewEnableLoupe(final long cppViewPtr, final boolean isEnabled);

    private static native boolean cppViewShouldAutoDisableLoupeOnTouchRelease(final long cppViewPtr);
    private static native void cppViewSetLoupeAutoDisableOnTouchRelease(final long cppViewPtr, final boolean autoDisableOnTouchRelease);
    
    private static native PointF cppViewGetLoupeSource(final long cppViewPtr);
    private static native void cppViewSetLoupeSource(final long cppViewPtr, final PointF source);

    private static native RectF cppViewGetLoupeSourceStruts(final long cppViewPtr);
    private static native void cppViewSetLoupeSourceStruts(final long cppViewPtr, final RectF sourceStruts);

    private static native PointF cppViewGetLoupeDestCenterOffset(final long cppViewPtr);
    private static native void cppViewSetLoupeDestCenterOffset(final long cppViewPtr, final PointF destCenterOffset);

    private static native PointF cppViewGetLoupeDestSize(final long cppViewPtr);
    private static native void cppViewSetLoupeDestSize(final long cppViewPtr, final PointF destSize);
    
    private static native void cppViewSetRenderer(final long cppViewPtr, final long cppRendererPtr, final double delay);
    
    private class TouchListener implements OnTouchListener
    {
        @Override
        public boolean onTouch(final android.view.View view, final MotionEvent ev)
        {
            // This check runs only when assertions are enabled.
            assert (view == View.this);
            // Touches arriving after dispose() are dropped. Returning true consumes every event
            // either way, so onTouchEvent never sees them.
            if (cppViewPtr != 0)
                cppOnTouch(cppViewPtr, ev);
            return true;
        }
    }
        
    /**
     * Interface definition for the internal listeners.
     */
    interface InternalListener {
		
        /**
         * Called when the current view has changed it's size.
         * @param view The view that received the size change.
         * @param w The new width of the view.
         * @param h The new height of the view.
         * @param oldw The old width of the view.
         * @param oldh The old height of the view.
         */
        public void onSizeChanged(View view, int w, int h, int oldw, int oldh);
    }
    
    /** The GL renderer which drives the native render module. */
    private class Renderer implements GLSurfaceView.Renderer
    {
    	
    	/** The frame interval in ms. converted from FRAME_INTERVAL. */
    	private final static long FRAME_INTERVAL_MS = (long)(1000.0f * FRAME_INTERVAL);
    	
    	/** An indicator which indicate if the current renderer is running. */
        private volatile boolean isRunning = false;
    	
    	/** Handle to the starting time of the rendering function invocation. */
    	private long startTimeMs;
    	
        /**
         * Start the GLSurfaceView's renderer.
         */
        private void start()
        {
        	// No lock is taken here. isRunning is volatile, so the GL thread sees the change on
        	// its next frame.
        	this.isRunning = true;
        }
        
        /**
         * Stop the GLSurfaceView's renderer.
         */
        private void stop()
        {
            // Taking the lock makes stop() wait for a frame in progress. Once it returns, no
            // further frame invokes the native renderer.
            lock.lock();
            try {
                if( this.isRunning )
                	this.isRunning = false;
            } finally {
            	lock.unlock();
            }
        }
        
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            lock.lock();
            try {
	        	// A surface created after dispose() builds no renderer.
	        	if (cppViewPtr != 0) {
	        		
	        		/** 
	        		 * When the surface is created, we create a renderer using a factory class.
	        		 */
	        		
	        		// decodeStream returns null when the stream is null or cannot be decoded, and
	        		// that null is passed to the factory.
	        		Bitmap loupeBitmap = null, loupeMaskBitmap = null;
	        		try (InputStream loupeStream = platform.openResourceStream("drawable/renvaria_square_loupe");
	        				InputStream loupeMaskStream = platform.openResourceStream("drawable/renvaria_square_loupe_mask")) {
	        			loupeBitmap = BitmapFactory.decodeStream(loupeStream);
	        			loupeMaskBitmap = BitmapFactory.decodeStream(loupeMaskStream);
	        		} catch (IOException e) {
	        			// Only closing failed, so both bitmaps are already decoded.
	        			e.printStackTrace();
	        		}
      		 		
	        		long cppRendererPtr;
	        		if (platform.isGLES2Supported()) 
	        		{
	            		/** Read the glsl code on GLES 2. */
	            		final String glslVertex = readGlslResource( "raw/renvaria_vertex" );
	            		final String glslFragment = readGlslResource( "raw/renvaria_fragment" );
	            		final String glslLoupeFragment = readGlslResource( "raw/renvaria_loupe_fragment" );
	        			cppRendererPtr = RendererFactory.createES2Renderer(platform, loupeBitmap, loupeMaskBitmap, glslVertex, glslFragment, glslLoupeFragment);
	        		}
	        		else 
	        		{
	        			cppRendererPtr = RendererFactory.createES1Renderer(platform, loupeBitmap, loupeMaskBitmap);
	        		}
	        		
	        		/** Attach the renderer to the C++ view object instance only if a renderer was created */
	        		if (cppRendererPtr != 0) {

		        		if( cppViewPtr == 0 ) throw new RuntimeException();
		        		
		        		cppViewSetRenderer(cppViewPtr, cppRendererPtr, 0.0); 
	        		}
	
	        		// Pacing of the first frame is measured from surface creation.
	        		startTimeMs = System.currentTimeMillis();
	        	}
            } finally {
            	lock.unlock();
            }
        }
        
        @Override
        public void onDrawFrame(GL10 gl)
        {
            lock.lock();
            try {

                if( cppViewPtr != 0 ) {
                	
                	/** Only draw while the renderer is running. */
	                if( this.isRunning ) {
	                	
	                	final long endTimeMs = System.currentTimeMillis();
	                	// FRAME_INTERVAL_MS is 1000 / 30 truncated to 33. Example: 20 ms since the
	                	// last frame started means a 13 ms sleep, and 40 ms means no sleep.
	                	final long deltaTimeMs = endTimeMs - this.startTimeMs;
	                	
	                	/** Sleep the amount of time required to meet the frame interval. */
	                	if( deltaTimeMs < FRAME_INTERVAL_MS ) {
	                		
	                		try {
								Thread.sleep( FRAME_INTERVAL_MS - deltaTimeMs );
							} catch (InterruptedException e) {
								// An interrupt only shortens the wait, and this frame is drawn
								// early. The interrupt status is already cleared once the
								// exception is thrown.
								e.printStackTrace();
							}
	                	}
	                		
	                	// The timestamp is taken after the sleep and before rendering, so render
	                	// time counts toward the next interval. A 10 ms render followed by an
	                	// immediate next call sleeps 23 ms.
	                	this.startTimeMs = System.currentTimeMillis();
	                	
	                	/** Then invoke the rendering. */
	                	if (cppViewHasRenderer(cppViewPtr)) {
	                		// The boolean result is ignored.
	                		cppViewInvokeRenderer(cppViewPtr);
	                	}
		            }
                }
            } finally {
            	lock.unlock();
            }
        }
        
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            lock.lock();
            try {
	            /** The renderer needs the size when the view has changed it's size. */
	            if (cppViewPtr != 0 && cppViewHasRenderer(cppViewPtr))
	            {
	                /**
	                 * TODO - A problem; the DPI is hardcoded to one here and this value
	                 * needs to be set correctly!
	                 */
	                final float dpi = 1.0f;
	                // GLSurfaceView calls onSurfaceChanged after onSurfaceCreated, so a renderer
	                // attached there gets its viewport here.
	                cppViewUpdateRendererViewport(cppViewPtr, width, height, dpi);
	            }
            } finally {
            	lock.unlock();
            }
        }
        
		/*
		 * Read a UTF-8 encoded GLSL resource file.
		 */
		private String readGlslResource(final String resource)
		{
			// The text is read as UTF-8 in 1024-char chunks. On any exception, whatever was read
			// so far is returned and the exception is only printed.
			InputStream inputStream = View.this.platform.openResourceStream(resource);
			
		    StringWriter writer = new StringWriter();
		    char[] buffer = new char[1024];
	    	try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
			} catch (Exception e) {
				e.printStackTrace();
			}
		    return writer.toString();
		}
    }
}
