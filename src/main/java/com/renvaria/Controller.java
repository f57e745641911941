/*
 * Connects a native controller object, held as a pointer and created with a weak reference back to
 * this Java object, to an Android view, a soft keyboard and a listener. Most public methods first
 * check that the pointer is non-zero and then forward to a static native method. dispose, or
 * finalize if the pointer is still set, destroys the native object and zeroes the pointer, after
 * which checked calls throw. Private assigned and unassigning callbacks cache the page info, view
 * and connection that onSizeChanged and getConnection rely on. Server messages are queued to the
 * RenvaRia thread and offered first to the listener, then to the built-in keyboard handling, then
 * to native code.
 */
package com.renvaria;

import android.app.Activity;
import android.graphics.RectF;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.InternalListener so that the view attached by setView can report its resizes
 * through onSizeChanged.
 */
public class Controller
	implements View.InternalListener
{
		
	public enum TwoTouchTap {
		
		NONE, ALT_CLICK,
		
	}

	/**
	 * Passed unchanged to native code, separately for one-touch and two-touch swipes.
	 */
	public enum SwipeMode {

		NONE, CLICK_AND_DRAG, PAN_THEN_SCROLL, SCROLL,
		
	}
	
	/**
	 * Default lookup tables from keyboard type names, as carried in server messages, to InputType
	 * flags, and from return key names to IME action values; each instance starts with these
	 * shared unmodifiable maps.
	 */
	public static final Map<String, Integer> DEFAULT_SOFT_KEYBOARD_TYPE_MAP, DEFAULT_SOFT_KEYBOARD_RETURN_TYPE_MAP;
	static {

		{
			final Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("Default", InputType.TYPE_CLASS_TEXT);
			map.put("ASCIICapable", InputType.TYPE_CLASS_TEXT);
			// NumbersAndPunctuation, NumberPad and DecimalPad map to the same signed decimal
			// number type, and PhonePad and NamePhonePad both map to the phone class, so the
			// keyboard shows no difference between them.
			map.put("NumbersAndPunctuation", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			map.put("URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			map.put("NumberPad", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			map.put("PhonePad", InputType.TYPE_CLASS_PHONE);
			map.put("NamePhonePad", InputType.TYPE_CLASS_PHONE);
			map.put("EmailAddress", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			map.put("DecimalPad", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			map.put("Twitter", InputType.TYPE_CLASS_TEXT);
			map.put("WebSearch", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
			DEFAULT_SOFT_KEYBOARD_TYPE_MAP = Collections.unmodifiableMap(map);
		}
		
		{
			final Map<String, Integer> map = new HashMap<String, Integer>();
			map.put("Done", EditorInfo.IME_ACTION_DONE);
			map.put("Go", EditorInfo.IME_ACTION_GO);
			map.put("Next", EditorInfo.IME_ACTION_NEXT);
			map.put("None", EditorInfo.IME_ACTION_NONE);
			map.put("Search", EditorInfo.IME_ACTION_SEARCH);
			map.put("Send", EditorInfo.IME_ACTION_SEND);
			map.put("Unspecified", EditorInfo.IME_ACTION_UNSPECIFIED);
			DEFAULT_SOFT_KEYBOARD_RETURN_TYPE_MAP = Collections.unmodifiableMap(map);
		}

	}
	
	static {
		// Runs when the class loads, so the native library is bound before any constructor reaches
		// cppControllerConstruct.
		System.loadLibrary("renvaria");
	}
	
	private Platform platform;
	private ListenerProxy listenerProxy;
	
	private View view;
	private Connection connection;
	/**
	 * One keyboard per controller, handed to whichever view setView attaches and taken back from
	 * the view it detaches.
	 */
	private SoftKeyboard softKeyboard = new SoftKeyboard(this);
	/**
	 * Set by a soft keyboard message that carries an input rect, and consumed by the next
	 * onSizeChanged.
	 */
	private boolean hasPendingKeyboardInputRect;
	private RectF pendingKeyboardInputRect;
	/**
	 * Cache filled by onAssignedPageInfo; getPageInfo does not read it and asks native code
	 * instead.
	 */
	private PageInfo pageInfo;
	/**
	 * Zero once dispose has run; throwIfInvalidInstance rejects calls while it is zero.
	 */
	private long cppControllerPtr;
	
	/**
	 * The native object must exist before setPageInfo runs, because setPageInfo forwards through
	 * the pointer and throws while it is zero.
	 */
	Controller(final Platform platform)
	{
		
		this.platform = platform;
		
		this.listenerProxy = new ListenerProxy();

		// A WeakReference does not by itself keep the controller reachable, so it can still be
		// collected and finalized.
		this.cppControllerPtr = cppControllerConstruct(new WeakReference<Controller>(this), platform.getCppPlatformPtr());
		throwIfInvalidInstance();
		
		setPageInfo(new PageInfo(platform));
		
	}
	
	/**
	 * Releases the native object if dispose was never called; the zero check keeps an explicitly
	 * disposed controller from throwing here.
	 */
	@Override
	protected void finalize() throws Throwable {
		
        super.finalize();
		
        if (cppControllerPtr != 0) {
        	dispose();
        }
        
    }
	
	
	/**
	 * Calling this a second time throws IllegalStateException, because the pointer is already
	 * zero.
	 */
	public void dispose() {
		throwIfInvalidInstance();
		cppControllerDestroy(cppControllerPtr);
		cppControllerPtr = 0;
	}
	
	Platform getPlatform() {
		return platform;
	}
	
	public ControllerListener getListener() {
		return listenerProxy.listener;
	}
	
	/**
	 * The listener lives in the proxy, so every callback, including ones already being dispatched,
	 * reads the current value.
	 */
	public void setListener(final ControllerListener listener) {
		listenerProxy.listener = listener;
	}
	
	
	
	public TwoTouchTap getTwoTouchTap() {
		throwIfInvalidInstance();
		return cppControllerGetTwoTouchTap(cppControllerPtr);
	}
	
	public void setTwoTouchTap(final TwoTouchTap twoTouchTap) {
		throwIfInvalidInstance();
		cppControllerSetTwoTouchTap(cppControllerPtr, twoTouchTap);
	}
	
	public SwipeMode getOneTouchSwipeMode() {
		throwIfInvalidInstance();
		return cppControllerGetOneTouchSwipeMode(cppControllerPtr);
	}
	
	public void setOneTouchSwipeMode(final SwipeMode swipeMode) {
		throwIfInvalidInstance();
		cppControllerSetOneTouchSwipeMode(cppControllerPtr, swipeMode);
	}
	
	public SwipeMode getTwoTouchSwipeMode() {
		throwIfInvalidInstance();
		return cppControllerGetTwoTouchSwipeMode(cppControllerPtr);
	}
	
	public void setTwoTouchSwipeMode(final SwipeMode swipeMode) {
		throwIfInvalidInstance();
		cppControllerSetTwoTouchSwipeMode(cppControllerPtr, swipeMode);
	}
	
	public int getPixelsPerSwipeScrollEvent() {
		throwIfInvalidInstance();
		return cppControllerGetPixelsPerSwipeScrollEvent(cppControllerPtr);
	}
	
	public void setPixelsPerSwipeScrollEvent(final int pixelsPerSwipeScrollEvent) {
		throwIfInvalidInstance();
		cppControllerSetPixelsPerSwipeScrollEvent(cppControllerPtr, pixelsPerSwipeScrollEvent);
	}

	
	
	
	
	public void sendCommand(final String command) {
		throwIfInvalidInstance();
		cppControllerSendCommand(cppControllerPtr, command);
	}
	
	
	
	
	
	
	public SoftKeyboard getSoftKeyboard() {
		return softKeyboard;
	}
	
	/**
	 * Starts as the shared default; the setter stores an unmodifiable copy, so later changes to
	 * the caller's map have no effect, and a null map makes the HashMap copy throw.
	 */
	private Map<String, Integer> softKeyboardTypeMap = DEFAULT_SOFT_KEYBOARD_TYPE_MAP;
	public Map<String, Integer> getSoftKeyboardTypeMap() {
		return softKeyboardTypeMap;
	}
	public void setSoftKeyboardTypeMap(final Map<String, Integer> softKeyboardTypeMap) {
		this.softKeyboardTypeMap = Collections.unmodifiableMap(new HashMap<String, Integer>(softKeyboardTypeMap));
	}

	private Map<String, Integer> softKeyboardReturnTypeMap = DEFAULT_SOFT_KEYBOARD_RETURN_TYPE_MAP;
	public Map<String, Integer> getSoftKeyboardReturnTypeMap() {
		return softKeyboardReturnTypeMap;
	}
	public void setSoftKeyboardReturnTypeMap(final Map<String, Integer> softKeyboardReturnTypeMap) {
		this.softKeyboardReturnTypeMap = Collections.unmodifiableMap(new HashMap<String, Integer>(softKeyboardReturnTypeMap));
	}
	
	/**
	 * Returns the Java peer that PageInfo maps the native pointer to, not the cached pageInfo
	 * field.
	 */
	public PageInfo getPageInfo() {
		throwIfInvalidInstance();
		final long cppPageInfoPtr = cppControllerGetPageInfo(cppControllerPtr);
		return PageInfo.getPageInfoFromCppPageInfoPtr(cppPageInfoPtr);
	}
	
	/**
	 * Passing null sends a zero pointer, which clears the native page info.
	 */
	public void setPageInfo(final PageInfo pageInfo) {
		throwIfInvalidInstance();
		cppControllerSetPageInfo(cppControllerPtr, pageInfo != null ? pageInfo.getCppPageInfoPtr() : 0);
	}
	
	public com.renvaria.View getView() {
		throwIfInvalidInstance();
		final long cppViewPtr = cppControllerGetView(cppControllerPtr);
		return com.renvaria.View.cppViewToJavaView(cppViewPtr);
	}
	/**
	 * Nothing happens when the same view is passed again. The old view gives up the keyboard,
	 * renderer and listener before the native switch, and the new one receives them after it, so
	 * only the attached view renders and holds the keyboard; null just detaches.
	 */
	public void setView(final com.renvaria.View view) {
		throwIfInvalidInstance();
		final com.renvaria.View oldView = getView();
		if (oldView != view)
		{
			if (oldView != null)
			{
				oldView.setSoftKeyboard(null);
				oldView.stopRenderer();
				oldView.removeInternalListener(this);
			}
			cppControllerSetView(cppControllerPtr, view != null ? view.getCppViewPtr() : 0);
			if (view != null)
			{
				view.addInternalListener(this);
				view.startRenderer();
				view.setSoftKeyboard(softKeyboard);
			}

		}
	}
	
	/**
	 * Returns null whenever native code reports no connection, even if the field still holds an
	 * earlier peer.
	 */
	public Connection getConnection() {
		throwIfInvalidInstance();
		// The engine names the assigned connection; onAssignedConnection keeps its Java peer.
		return cppControllerGetConnection(cppControllerPtr) != 0 ? connection : null;
	}
	/**
	 * Passing null sends a zero pointer and clears the native connection.
	 */
	public void setConnection(final Connection connection) {
		throwIfInvalidInstance();
		cppControllerSetConnection(cppControllerPtr, connection != null ? connection.getCppConnectionPtr() : 0);
	}
	
	/**
	 * Unlike most methods these three do not throw after dispose: this one returns an empty array
	 * and the two send methods do nothing.
	 */
	public int[] unicodeToScancodes(final char unicode) {
		return cppControllerPtr != 0 ? cppUnicodeToScancodes(cppControllerPtr, unicode) : new int[0];
	}
	
	public void sendKeyEvent(final int scancode) {
		if (cppControllerPtr != 0) {
			cppSendKeyEvent(cppControllerPtr, scancode);
		}
	}
	
	public void sendUnicodeEvent(final int unicode) {
		if (cppControllerPtr != 0) {
			cppSendUnicodeEvent(cppControllerPtr, unicode);
		}
	}
	
	@Override
	public void onSizeChanged(final com.renvaria.View view, final int w, final int h, final int oldw, final int oldh) {
		
		// The pending rect is cleared on the first resize after it is set, whether or not the page
		// could be scrolled.
		if (hasPendingKeyboardInputRect)
		{
			
			if (pageInfo != null && this.view != null && softKeyboard.isVisible())
			{
				
				// Scroll the page so that the pending input rect sits just above the soft keyboard.
				final android.view.View contentView = ((Activity)this.view.getContext()).findViewById(android.R.id.content);
				// Example: content height 1000 and keyboard height 400 leave 600 visible; with the
				// view at window y 150 and content top 50, the view starts 100 down, so 500 pixels
				// of it stay visible.
				final int contentViewVisibleHeight = contentView.getHeight() - softKeyboard.getHeight();
				final int[] viewLocationInWindow = new int[2];
				this.view.getLocationInWindow(viewLocationInWindow);
				final int viewYFromRootLayout = viewLocationInWindow[1] - contentView.getTop();
				final int viewVisibleHeight = contentViewVisibleHeight - viewYFromRootLayout;

				// The left edge of the input rect is aligned with the left edge of the view.
				pageInfo.setSrcX(pendingKeyboardInputRect.left);
				// Dividing by the scale turns view pixels into page units: with scale 2, rect top
				// 800 and height 40, srcY = 800 - 500 / 2 + 40 = 590, so the page shows 590 to 840
				// and the rect bottom lands at the lowest visible line.
				pageInfo.setSrcY(pendingKeyboardInputRect.top - (viewVisibleHeight / pageInfo.getScale()) + pendingKeyboardInputRect.height());
				// Both client offsets are reset so the new source position alone decides what is
				// shown.
				pageInfo.setClientOffsetX(0);
				pageInfo.setClientOffsetY(0);
				
			}
			
			hasPendingKeyboardInputRect = false;
			
		}
		
		throwIfInvalidInstance();
		// Native code is told about the resize only after any scroll has been applied to the page
		// info.
		cppControllerOnViewResized(cppControllerPtr);
	}

	/**
	 * Throws unless called on the RenvaRia thread; it tells the listener, then asks the cached
	 * view to lay out again around the keyboard.
	 */
	void onSoftKeyboardVisiblityChanged(final boolean isVisible)
	{

		if (!platform.isRenvaRiaThread())
		{
			throw new RuntimeException("Internal method com.renvaria.Controller#onSoftKeyboardVisiblityChanged must be called on the RenvaRia thread");
		}
		
		listenerProxy.onSoftKeyboardVisiblityChanged(this, isVisible);
		
		if (view != null) {
			view.requestLayout();
		}
		
	}
	
	/**
	 * Each assigned and unassigning pair keeps the Java field in step with the native assignment;
	 * the unassigning side clears the field whichever object it is given.
	 */
	@SuppressWarnings("unused")
	private void onAssignedPageInfo(final PageInfo pageInfo)
	{
		this.pageInfo = pageInfo;
	}
	@SuppressWarnings("unused")
	private void onUnassigningPageInfo(final PageInfo pageInfo)
	{
		this.pageInfo = null;
	}
	
	@SuppressWarnings("unused")
	private void onAssignedView(final View view)
	{
		this.view = view;
	}
	@SuppressWarnings("unused")
	private void onUnassigningView(final View view)
	{
		this.view = null;
	}

	@SuppressWarnings("unused")
	private void onAssignedConnection(Connection conn)
	{
		this.connection = conn;
	}

        
	@SuppressWarnings("unused")
	private void onUnassigningConnection(Connection conn)
	{
		this.connection = null;
	}
	private void onStartingClient()
	{
		
	}
	private void onStoppedClient()
	{
		
	}
	
	/**
	 * Reaches the listener through the proxy, which posts the call to the RenvaRia thread and
	 * returns at once.
	 */
	private void onLoupeEnabledOrDisabled(final boolean enabled)
	{
		listenerProxy.onLoupeEnabledOrDisabled(this, enabled);
	}
	
	
	/**
	 * Null and empty messages are dropped here, and the rest is queued on the RenvaRia thread.
	 * The array is not copied, so the caller must not change it afterwards.
	 */
	private void processServerMessageOnRenvaRiaThread(final byte[] data)
	{
		
		if (data != null && data.length > 0)
		{
			
			// The local class carries the array into the queued task.
			class LocalRunnable implements Runnable
			{

				byte[] data;

				@Override
				public void run() {
					processServerMessage(data);
				}
				
			}
			final LocalRunnable runnable = new LocalRunnable();
			runnable.data = data;
			// Asynchronous, so the boolean returned by processServerMessage is dropped.
			platform.callOnRenvaRiaThreadAsync(runnable);
			
		}
		
	}
	
	// Returns true if the message was handled, either here, by the listener or by the native client. Must run on the RenvaRia thread.
	
	private boolean processServerMessage(final byte[] data)
	{
		
		if (!platform.isRenvaRiaThread())
		{
			throw new RuntimeException("Internal method com.renvaria.Controller#processServerMessage must be called on the RenvaRia thread");
		}
		
		// The message is offered to the listener, then to the built-in handling, then to native
		// code, and each step runs only while nothing earlier has handled it.
		boolean handledMessage = false;
		
		// A leading 0x6a marks a JSON message; the JSON text follows the id byte.
		if (data[0] == 0x6a)
		{
			
			// Copies every byte after the id; a message of only the id gives empty text, which
			// JSONObject rejects, leaving json null.
			final byte[] jsonUtf8Bytes = new byte[data.length - 1];
			for (int i = 0; i < jsonUtf8Bytes.length; i++)
			{
				jsonUtf8Bytes[i] = data[i + 1];
			}
			final String text = new String(jsonUtf8Bytes);
			
			JSONObject json = null;
			// Text that fails to parse is ignored here, so the message goes on to native
			// processing.
			try
			{
				json = new JSONObject(text);
			}
			catch (final JSONException e)
			{
			}
			
			if (json != null)
			{
				
				// The listener gets the first chance; only if it returns false are the two
				// built-in message types handled.
				handledMessage = listenerProxy.onReceivedServerMessage(this, json);
				
				if (!handledMessage)
				{
					
					// A missing type or field throws JSONException, which leaves the message
					// unhandled, so it goes on to native code.
					try
					{
						final String type = json.getString("type");
						if (type.equals("setKeyboardReturnType"))
						{
							final String returnKeyTypeName = json.getString("keyboardReturnType");
							Integer imeActionValue = softKeyboardReturnTypeMap.get(returnKeyTypeName);
							if (imeActionValue == null) {
								imeActionValue = EditorInfo.IME_ACTION_UNSPECIFIED;
							}
							int imeOptions = softKeyboard.getImeOptions();
							// Clears only the IME action bits and sets the new action, keeping the
							// other option flags; an unknown name gives IME_ACTION_UNSPECIFIED.
							imeOptions = (imeOptions & ~EditorInfo.IME_MASK_ACTION) | imeActionValue.intValue();
							softKeyboard.setImeOptions(imeOptions);
							handledMessage = true;
						}
						else if (type.equals("setKeyboardShouldDismissOnReturn"))
						{ 
							// Whether the keyboard closes when its action key is tapped.
							final boolean keyboardShouldDismissOnReturn = json.getBoolean("keyboardShouldDismissOnReturn");
							softKeyboard.setShouldHideWhenActionKeyTapped(keyboardShouldDismissOnReturn);
							handledMessage = true;
						}
					}
					catch (final JSONException e)
					{
					}
					
				}
				
			}
			
		}
		else
		{
			
			// Binary messages are also offered to the listener before any built-in handling.
			handledMessage = listenerProxy.onReceivedServerMessage(this, data);
			
			if (!handledMessage)
			{

				// ByteBuffer.wrap starts in big-endian order, so each rect field is read as four
				// big-endian bytes after the id byte.
				final ByteBuffer byteBuffer = ByteBuffer.wrap(data);
				final byte messageId = byteBuffer.get();
				
				switch (messageId)
				{
					// Soft keyboard request: either the id alone, or an input rect followed by the keyboard type name.
					case 0x6b:
					{
						
						// The id alone shows the keyboard without changing its input type or
						// setting a pending rect.
						if (data.length == 1)
						{
							softKeyboard.show();
						}
						else
						{
							
							// Four ints take 16 bytes, so the keyboard type name begins at byte 17
							// and runs to the end of the message.
							final int inputRectOriginX = byteBuffer.getInt();
							final int inputRectOriginY = byteBuffer.getInt();
							final int inputRectWidth = byteBuffer.getInt();
							final int inputRectHeight = byteBuffer.getInt();
							
							// Origin and size become left, top, right and bottom: origin (10, 20)
							// and size 100 by 30 give right 110 and bottom 50.
							pendingKeyboardInputRect = new RectF(inputRectOriginX, inputRectOriginY, inputRectOriginX + inputRectWidth, inputRectOriginY + inputRectHeight);
							// Set before the name is checked, so a hide request also leaves a
							// rect, but onSizeChanged scrolls only while the keyboard is visible.
							hasPendingKeyboardInputRect = true;
							
							final String keyboardTypeName = Platform.getRemainingString(byteBuffer);
							if (keyboardTypeName.equals("None"))
							{
								softKeyboard.hide();
							}
							else
							{
								// A name missing from the current map falls back to plain text
								// input.
								Integer inputType = softKeyboardTypeMap.get(keyboardTypeName);
								if (inputType == null)
								{
									inputType = InputType.TYPE_CLASS_TEXT;
								}
								softKeyboard.setInputType(inputType);
								softKeyboard.show();
							}
							
						}
						
						// Every message with this id counts as handled, so native code never
						// receives it.
						handledMessage = true;
						
					} break;
				}
				
			}
			
		}
		
		// Native fallback; throws IllegalStateException if the controller was disposed while the
		// message was queued.
		if (!handledMessage)
		{
			throwIfInvalidInstance();
			if (cppProcessServerMessage(cppControllerPtr, data)) {
				handledMessage = true;
			}
		}
		
		return handledMessage;
		
	}
	
	
	
	
	/**
	 * Every click position is allowed.
	 */
	private boolean shouldAllowMouseClick(final int x, final int y) {
		return true;
	}
	
	/**
	 * Runs each callback on the RenvaRia thread. With no listener set, callbacks do nothing and
	 * boolean results are false.
	 */
	private class ListenerProxy implements ControllerListener
	{
		
		/**
		 * Read each time a callback runs, so a listener set later affects only later callbacks.
		 */
		ControllerListener listener;
		
		@Override
		public boolean onReceivedServerMessage(final Controller controller, final byte[] data)
		{
			
			boolean result = false;
			
			if (listener != null)
			{

				class LocalRunnable implements Runnable
				{
					boolean result;
					byte[] data;
					@Override
					public void run()
					{
						result = listener.onReceivedServerMessage(Controller.this, data);
					}
				}
				final LocalRunnable runnable = new LocalRunnable();
				runnable.data = data;
				runnable.result = false;
				// The synchronous call waits for the task, so the listener's answer can be read
				// back from the runnable.
				controller.platform.callOnRenvaRiaThreadSync(runnable);
				result = runnable.result;
				
			}
			
			return result;
			
		}
		
		@Override
		public boolean onReceivedServerMessage(final Controller controller, final JSONObject json)
		{
			
			boolean result = false;
			
			if (listener != null)
			{
				
				class LocalRunnable implements Runnable
				{
					boolean result;
					JSONObject json;
					@Override
					public void run()
					{
						result = listener.onReceivedServerMessage(Controller.this, json);
					}
				}
				final LocalRunnable runnable = new LocalRunnable();
				runnable.json = json;
				runnable.result = false;
				controller.platform.callOnRenvaRiaThreadSync(runnable);
				result = runnable.result;
				
			}
			
			return result;
			
		}

		@Override
		public void onStopped(final Controller controller)
		{
			
			if (listener != null)
			{

				class LocalRunnable implements Runnable
				{
					@Override
					public void run()
					{
						listener.onStopped(Controller.this);
					}
				}
				// This and the remaining callbacks are posted asynchronously, so they return
				// before the listener runs and any values are copied into the runnable first.
				controller.platform.callOnRenvaRiaThreadAsync(new LocalRunnable());
				
			}
			
		}
		
		@Override
		public void onTopPageChanged(final Controller controller, final int topPageIndex)
		{
			
			if (listener != null)
			{

				class LocalRunnable implements Runnable
				{
					int topPageIndex;
					@Override
					public void run()
					{
						listener.onTopPageChanged(Controller.this, topPageIndex);
					}
				}
				final LocalRunnable runnable = new LocalRunnable();
				runnable.topPageIndex = topPageIndex;
				controller.platform.callOnRenvaRiaThreadAsync(runnable);
				
			}
			
		}
		
		@Override
		public void onMouseClicked(final Controller controller, final int x, final int y)
		{
			
			if (listener != null)
			{

				class LocalRunnable implements Runnable
				{
					int x, y;
					@Override
					public void run()
					{
						listener.onMouseClicked(Controller.this, x, y);
					}
				}
				final LocalRunnable runnable = new LocalRunnable();
				runnable.x = x;
				runnable.y = y;
				controller.platform.callOnRenvaRiaThreadAsync(runnable);
				
			}
			
		}
		
		@Override
		public void onSoftKeyboardVisiblityChanged(final Controller controller, final boolean isVisible)
		{
			
			if (listener != null)
			{
				
				class LocalRunnable implements Runnable
				{
					boolean isVisible;
					@Override
					public void run()
					{
						listener.onSoftKeyboardVisiblityChanged(Controller.this, isVisible);
					}
				}
				final LocalRunnable runnable = new LocalRunnable();
				runnable.isVisible = isVisible;
				controller.platform.callOnRenvaRiaThreadAsync(runnable);
				
			}
		}
			
		@Override
		public void onLoupeEnabledOrDisabled(final Controller controller, final boolean enabled)
		{
			
			if (listener != null)
			{
				
				class LocalRunnable implements Runnable
				{
					boolean enabled;
					@Override
					public void run()
					{
						listener.onLoupeEnabledOrDisabled(Controller.this, enabled);
					}
				}
				final LocalRunnable runnable = new LocalRunnable();
				runnable.enabled = enabled;
				controller.platform.callOnRenvaRiaThreadAsync(runnable);
				
			}
			
		}
			
	}

	/**
	 * Guards almost every native call, so use after dispose fails in Java rather than passing a
	 * zero pointer to native code.
	 */
	private void throwIfInvalidInstance() {
		if (cppControllerPtr == 0) {
			throw new IllegalStateException("com.renvaria.Controller instance is invalid.");
		}
	}
	
	long getCppControllerPtr() {
		return cppControllerPtr;
	}
	
	/**
	 * All native methods are static and take the controller pointer explicitly.
	 */
	private static native long cppControllerConstruct(final WeakReference<Controller> controller, final long platformPtr);
	private static native void cppControllerDestroy(final long controllerPtr);
	
	private static native void cppControllerSetOneTouchSwipeMode(long controllerPtr, SwipeMode swipeMode);
	private static native void cppControllerSetTwoTouchSwipeMode(long controllerPtr, SwipeMode swipeMode);

	private static native SwipeMode cppControllerGetOneTouchSwipeMode(long controllerPtr);
	private static native SwipeMode cppControllerGetTwoTouchSwipeMode(long controllerPtr);

	private static native void cppControllerSetTwoTouchTap(long controllerPtr, TwoTouchTap twoTouchTap);
	private static native TwoTouchTap cppControllerGetTwoTouchTap(long controllerPtr);

	/**
	 * Returns whether native code handled the message.
	 */
	private static native boolean cppProcessServerMessage(long controllerPtr, byte[] data);

	private static native long cppControllerGetPageInfo(final long controllerPtr);
	private static native void cppControllerSetPageInfo(final long controllerPtr, final long pageInfo);
	
	private static native long cppControllerGetView(final long controllerPtr);
	private static native void cppControllerSetView(final long controllerPtr, final long viewPtr);

	private static native long cppControllerGetConnection(final long controllerPtr);
	private static native void cppControllerSetConnection(final long controllerPtr, final long connectionPtr);

	private static native void cppControllerOnViewResized(final long controllerPtr);
	
	private static native void cppControllerSetPixelsPerSwipeScrollEvent(final long controllerPtr, final int pixelsPerSwipeScrollEvent);
	private static native int cppControllerGetPixelsPerSwipeScrollEvent(final long controllerPtr);
	
	
	private static native void cppControllerSendCommand(final long controllerPtr, final String commandText);
	
	private static native int[] cppUnicodeToScancodes(final long controllerPtr, final char unicode);
	
	private static native void cppSendKeyEvent(final long controllerPtr, final int scancode);
	private static native void cppSendUnicodeEvent(final long controllerPtr, final int unicode);
	
}
