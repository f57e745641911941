package com.renvaria;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public final class RemoteScancode
{
	/**
	 * Bitmask to apply to keyboard scancodes if they are for when a key is
	 * released/going up. If keydown, bitmask will be zero.
	 */
	public static final int KEYUP_MASK = 0x80;
	
	/**
	 * A map from Android key codes to keyboard scan codes
	 */
	public static final Map<Integer, char[]> KEY_CODE_MAP;
	
	// Add key mappings
	static
	{
		Map<Integer, char[]> tmp = new HashMap<Integer, char[]>();
		
		tmp.put(KeyEvent.KEYCODE_0, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_1, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_2, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_3, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_4, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_5, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_6, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_7, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_8, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_9, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_STAR, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_POUND, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_DPAD_UP, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_DPAD_DOWN, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_DPAD_LEFT, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_DPAD_RIGHT, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_A, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_B, new char[]{ 0x30 });
		tmp.put(KeyEvent.KEYCODE_C, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_D, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_E, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_F, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_G, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_H, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_I, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_J, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_K, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_L, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_M, new char[]{ 0x32 });
		tmp.put(KeyEvent.KEYCODE_N, new char[]{ 0x31 });
		tmp.put(KeyEvent.KEYCODE_O, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_P, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_Q, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_R, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_S, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_T, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_U, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_V, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_W, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_X, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_Y, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_Z, new char[]{ 0x2C });
		tmp.put(KeyEvent.KEYCODE_COMMA, new char[]{ 0x33 });
		tmp.put(KeyEvent.KEYCODE_PERIOD, new char[]{ 0x34 });
		tmp.put(KeyEvent.KEYCODE_ALT_LEFT, new char[]{ 0x38 });
		tmp.put(KeyEvent.KEYCODE_ALT_RIGHT, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_SHIFT_LEFT, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_SHIFT_RIGHT, new char[]{ 0x36 });
		tmp.put(KeyEvent.KEYCODE_TAB, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_SPACE, new char[]{ 0x39 });
		tmp.put(KeyEvent.KEYCODE_ENTER, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_MINUS, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_EQUALS, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_LEFT_BRACKET, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_RIGHT_BRACKET, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_BACKSLASH, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_SEMICOLON, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_APOSTROPHE, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_SLASH, new char[]{ 0x35 });
		tmp.put(KeyEvent.KEYCODE_DEL, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_GRAVE, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_AT, new char[]{  });
		tmp.put(KeyEvent.KEYCODE_PLUS, new char[]{  });
		
		// Make map unmodifiable and store it
		KEY_CODE_MAP = Collections.unmodifiableMap(tmp);
	}
}
