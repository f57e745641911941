/*
 * Shows and hides the Android soft keyboard and turns its key events into scancodes for the
 * controller. attachToViewHierarchy inserts a zero-sized focusable InputView beside a given view
 * and listens for global layout passes; each pass measures the keyboard from the visible window
 * frame, caches its visibility and height, and on a change notifies the controller through the
 * platform's callOnRenvaRiaThreadAsync. The setters record the desired state and call sync, which
 * asks InputMethodManager to show, restart or hide input, and does nothing until attached. IME key
 * events pass through KeyInputConnection into RemoteScancode.KEY_CODE_MAP and then to the
 * controller.
 */
package com.renvaria;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboard {
   private Controller controller;
   /**
    * The requested state, kept separate from the measured isVisible; sync reconciles the two.
    */
   private boolean wantsToBeVisible;
   private boolean shouldHideWhenActionKeyTapped;
   private boolean isVisible;
   /**
    * Keyboard height in pixels from the last layout measurement, or 0 while it is hidden.
    */
   private int height;
   /**
    * Copied into EditorInfo each time the IME creates a connection, so changing either only takes
    * effect after the input restart done by sync.
    */
   private int imeOptions = 0;
   private int inputType = 0;
   private android.view.View rootView;
   private SoftKeyboard.InputView inputView;
   private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener;
   private ViewTreeObserver viewTreeObserver;

   SoftKeyboard(Controller controller) {
      this.controller = controller;
   }

   public void show() {
      this.setVisible(true);
   }

   public void hide() {
      this.setVisible(false);
   }

   public void setVisible(boolean visible) {
      this.wantsToBeVisible = visible;
      this.sync();
   }

   public boolean isVisible() {
      return this.isVisible;
   }

   public int getHeight() {
      return this.height;
   }

   public int getImeOptions() {
      return this.imeOptions;
   }

   public void setImeOptions(int imeOptions) {
      this.imeOptions = imeOptions;
      this.sync();
   }

   public int getInputType() {
      return this.inputType;
   }

   public void setInputType(int inputType) {
      this.inputType = inputType;
      this.sync();
   }

   public boolean shouldHideWhenActionKeyTapped() {
      return this.shouldHideWhenActionKeyTapped;
   }

   public void setShouldHideWhenActionKeyTapped(boolean shouldHide) {
      this.shouldHideWhenActionKeyTapped = shouldHide;
   }

   /**
    * Detaches first, so repeated calls leave one InputView and one listener. The parent of v must
    * be a ViewGroup, and index 0 places the InputView before its siblings.
    */
   void attachToViewHierarchy(View v) {
      this.detachFromViewHierarchy();
      this.inputView = new SoftKeyboard.InputView(v.getContext());
      ViewGroup parent = (ViewGroup)v.getParent();
      parent.addView(this.inputView, 0);
      this.rootView = v.getRootView();
      this.viewTreeObserver = this.rootView.getViewTreeObserver();
      this.onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
		public void onGlobalLayout() {
            SoftKeyboard.this.determineAndCacheActualVisibility();
         }
      };
      this.viewTreeObserver.addOnGlobalLayoutListener(this.onGlobalLayoutListener);
      // Measures once immediately instead of waiting for the next layout pass, so isVisible is
      // current before sync decides what to request.
      this.determineAndCacheActualVisibility();
      this.sync();
   }

   void detachFromViewHierarchy() {
      // The listener and observer are set and cleared together; if only one is present, the state
      // is inconsistent and an exception is thrown. A ViewTreeObserver that is no longer alive
      // must not be used, hence the isAlive check.
      if (this.onGlobalLayoutListener != null && this.viewTreeObserver != null) {
         if (this.viewTreeObserver.isAlive()) {
            this.viewTreeObserver.removeGlobalOnLayoutListener(this.onGlobalLayoutListener);
         }

         this.onGlobalLayoutListener = null;
         this.viewTreeObserver = null;
      } else if (this.onGlobalLayoutListener != null || this.viewTreeObserver != null) {
         throw new RuntimeException("onGlobalLayoutListener and viewTreeObserver are expected to both be null, or both be non-null");
      }

      // With nothing attached, every field is already null and this method changes nothing.
      this.rootView = null;
      if (this.inputView != null) {
         ViewGroup parent = (ViewGroup)this.inputView.getParent();
         parent.removeView(this.inputView);
         this.inputView = null;
      }
   }

   /**
    * Each pair of states gets its own action: hidden and wanted restarts input and then shows it;
    * visible and wanted only restarts, so new imeOptions or inputType reach the IME; visible and
    * unwanted hides; hidden and unwanted does nothing. Focus is requested first so the InputView
    * is the target.
    */
   private void sync() {
      if (this.inputView != null) {
         InputMethodManager im = (InputMethodManager)this.controller.getPlatform().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
         if (im != null) {
            if (this.wantsToBeVisible) {
               this.inputView.requestFocus();
            }

            if (!this.isVisible) {
               if (this.wantsToBeVisible) {
                  im.restartInput(this.inputView);
                  im.showSoftInput(this.inputView, 0);
               }
            } else if (this.wantsToBeVisible) {
               im.restartInput(this.inputView);
            } else {
               im.hideSoftInputFromWindow(this.inputView.getWindowToken(), 0);
            }

         }
      }
   }

   private void determineAndCacheActualVisibility() {
      Rect r = new Rect();
      this.rootView.getWindowVisibleDisplayFrame(r);
      int screenHeight = this.rootView.getHeight();
      // For example, a root height of 1920 with a frame bottom of 1200 gives 720, so the keyboard
      // counts as visible with height 720; a bottom of 1850 gives 70, which is at most 100, so it
      // counts as hidden with height 0.
      int heightDifference = screenHeight - r.bottom;
      boolean wasVisible = this.isVisible;
      this.isVisible = heightDifference > 100;
      this.height = this.isVisible ? heightDifference : 0;
      if (wasVisible != this.isVisible) {
         // The request follows the measured state, so a keyboard that the user closes is not
         // reopened by the next sync, and one opened by the system is not hidden.
         this.wantsToBeVisible = this.isVisible;
         class LocalRunnable implements Runnable {
            @Override
            public void run() {
               SoftKeyboard.this.controller.onSoftKeyboardVisiblityChanged(SoftKeyboard.this.isVisible);
            }
         }
         this.controller.getPlatform().callOnRenvaRiaThreadAsync(new LocalRunnable());
      }

   }

   private class KeyInputConnection extends BaseInputConnection {
      public KeyInputConnection(android.view.View targetView) {
            super(targetView, false);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Key codes with no mapping send nothing, yet the method still returns true and so
            // consumes the event.
            final char[] scancodes = RemoteScancode.KEY_CODE_MAP.get(event.getKeyCode());
            if (scancodes != null && scancodes.length > 0) {
                final boolean isKeyDown = event.getAction() == KeyEvent.ACTION_DOWN;
                final int bitmask = isKeyDown ? 0 : RemoteScancode.KEYUP_MASK;

                // check if scancodes should be sent in forward order (down) or
                // reverse order (up)
                final int first = isKeyDown ? 0 : scancodes.length - 1;
                final int end = isKeyDown ? scancodes.length : -1;
                final int inc = isKeyDown ? 1 : -1;
                // Release walks the array backwards with the mask set, so for STAR a press sends
                // 0x2A then 0x09, and a release sends 0x89 then 0xAA.
                for (int i = first; i != end; i += inc)
                    controller.sendKeyEvent(bitmask | scancodes[i]);

                // Hides only on the release of Enter, after its scancodes have been sent, and only
                // when the flag is set.
                if (!isKeyDown && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && shouldHideWhenActionKeyTapped)
                    hide();
            }
            return true;
        }
   }

   /**
    * An invisible view that exists only to take focus and receive an IME connection.
    */
   private class InputView extends android.view.View {
      InputView(Context context) {
            super(context);
            this.setFocusable(true);
            this.setFocusableInTouchMode(true);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Always measures 0 by 0, so adding it to the parent does not change the layout.
            this.setMeasuredDimension(0, 0);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            // Returning true makes the IME treat this view as a text editor, so it will show a
            // keyboard for it.
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection result = new KeyInputConnection(this);

            outAttrs.actionLabel = null;
            outAttrs.imeOptions = imeOptions;
            outAttrs.inputType = inputType;

            // A plain text input class is replaced by the null input type.
            if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
                // TYPE_NULL asks the IME for plain key events, which arrive in
                // KeyInputConnection.sendKeyEvent.
                outAttrs.inputType = InputType.TYPE_NULL;
            }

            return result;
        }
   }
}
