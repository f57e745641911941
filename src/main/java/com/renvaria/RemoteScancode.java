/*
 * Maps Android key codes to the keyboard scancodes sent for them, and defines the bit that marks a
 * key release. A static initializer fills a private HashMap once, when the class loads, and
 * publishes it as an unmodifiable map. Callers look up a key code, send every scancode in the
 * returned array, and OR in KEYUP_MASK for release events. An entry with several scancodes stands
 * for one key that is sent as a sequence of keys.
 */
package com.renvaria;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Suppresses the lint suggestion to use SparseArray instead of a HashMap with Integer keys,
 * because the map is exposed through the standard Map interface.
 */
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
		// The map is filled under a local name and assigned to the final public field only once it
		// is complete, so readers never see a partly built map.
		Map<Integer, char[]> tmp = new HashMap<Integer, char[]>();
		
		// Digits 1 to 9 take ascending codes 0x02 to 0x0A, and 0 follows 9 at 0x0B, so the table
		// is not in key-code order.
		tmp.put(KeyEvent.KEYCODE_0, new char[]{ 0x0B });
		tmp.put(KeyEvent.KEYCODE_1, new char[]{ 0x02 });
		tmp.put(KeyEvent.KEYCODE_2, new char[]{ 0x03 });
		tmp.put(KeyEvent.KEYCODE_3, new char[]{ 0x04 });
		tmp.put(KeyEvent.KEYCODE_4, new char[]{ 0x05 });
		tmp.put(KeyEvent.KEYCODE_5, new char[]{ 0x06 });
		tmp.put(KeyEvent.KEYCODE_6, new char[]{ 0x07 });
		tmp.put(KeyEvent.KEYCODE_7, new char[]{ 0x08 });
		tmp.put(KeyEvent.KEYCODE_8, new char[]{ 0x09 });
		tmp.put(KeyEvent.KEYCODE_9, new char[]{ 0x0A });
		// The first code in each two-code entry equals the code mapped to KEYCODE_SHIFT_LEFT, and
		// the second equals a plain key's code (STAR uses the code of 8, POUND the code of 3), so
		// the symbol is sent as that pair held together.
		tmp.put(KeyEvent.KEYCODE_STAR, new char[]{ 0x2A, 0x09 });
		tmp.put(KeyEvent.KEYCODE_POUND, new char[]{ 0x2A, 0x04 });
		tmp.put(KeyEvent.KEYCODE_DPAD_UP, new char[]{ 0x48 });
		tmp.put(KeyEvent.KEYCODE_DPAD_DOWN, new char[]{ 0x50 });
		tmp.put(KeyEvent.KEYCODE_DPAD_LEFT, new char[]{ 0x4B });
		tmp.put(KeyEvent.KEYCODE_DPAD_RIGHT, new char[]{ 0x4D });
		tmp.put(KeyEvent.KEYCODE_A, new char[]{ 0x1E });
		tmp.put(KeyEvent.KEYCODE_B, new char[]{ 0x30 });
		tmp.put(KeyEvent.KEYCODE_C, new char[]{ 0x2E });
		tmp.put(KeyEvent.KEYCODE_D, new char[]{ 0x20 });
		tmp.put(KeyEvent.KEYCODE_E, new char[]{ 0x12 });
		tmp.put(KeyEvent.KEYCODE_F, new char[]{ 0x21 });
		tmp.put(KeyEvent.KEYCODE_G, new char[]{ 0x22 });
		tmp.put(KeyEvent.KEYCODE_H, new char[]{ 0x23 });
		tmp.put(KeyEvent.KEYCODE_I, new char[]{ 0x17 });
		tmp.put(KeyEvent.KEYCODE_J, new char[]{ 0x24 });
		tmp.put(KeyEvent.KEYCODE_K, new char[]{ 0x25 });
		tmp.put(KeyEvent.KEYCODE_L, new char[]{ 0x26 });
		tmp.put(KeyEvent.KEYCODE_M, new char[]{ 0x32 });
		tmp.put(KeyEvent.KEYCODE_N, new char[]{ 0x31 });
		tmp.put(KeyEvent.KEYCODE_O, new char[]{ 0x18 });
		tmp.put(KeyEvent.KEYCODE_P, new char[]{ 0x19 });
		tmp.put(KeyEvent.KEYCODE_Q, new char[]{ 0x10 });
		tmp.put(KeyEvent.KEYCODE_R, new char[]{ 0x13 });
		tmp.put(KeyEvent.KEYCODE_S, new char[]{ 0x1F });
		tmp.put(KeyEvent.KEYCODE_T, new char[]{ 0x14 });
		tmp.put(KeyEvent.KEYCODE_U, new char[]{ 0x16 });
		tmp.put(KeyEvent.KEYCODE_V, new char[]{ 0x2F });
		tmp.put(KeyEvent.KEYCODE_W, new char[]{ 0x11 });
		tmp.put(KeyEvent.KEYCODE_X, new char[]{ 0x2D });
		tmp.put(KeyEvent.KEYCODE_Y, new char[]{ 0x15 });
		tmp.put(KeyEvent.KEYCODE_Z, new char[]{ 0x2C });
		tmp.put(KeyEvent.KEYCODE_COMMA, new char[]{ 0x33 });
		tmp.put(KeyEvent.KEYCODE_PERIOD, new char[]{ 0x34 });
		// Both Alt keys send the same 0x38, so the receiver cannot tell them apart, whereas the
		// two Shift keys get distinct codes.
		tmp.put(KeyEvent.KEYCODE_ALT_LEFT, new char[]{ 0x38 });
		tmp.put(KeyEvent.KEYCODE_ALT_RIGHT, new char[]{ 0x38 });
		tmp.put(KeyEvent.KEYCODE_SHIFT_LEFT, new char[]{ 0x2A });
		tmp.put(KeyEvent.KEYCODE_SHIFT_RIGHT, new char[]{ 0x36 });
		tmp.put(KeyEvent.KEYCODE_TAB, new char[]{ 0x0F });
		tmp.put(KeyEvent.KEYCODE_SPACE, new char[]{ 0x39 });
		tmp.put(KeyEvent.KEYCODE_ENTER, new char[]{ 0x1C });
		tmp.put(KeyEvent.KEYCODE_MINUS, new char[]{ 0x0C });
		tmp.put(KeyEvent.KEYCODE_EQUALS, new char[]{ 0x0D });
		tmp.put(KeyEvent.KEYCODE_LEFT_BRACKET, new char[]{ 0x1A });
		tmp.put(KeyEvent.KEYCODE_RIGHT_BRACKET, new char[]{ 0x1B });
		tmp.put(KeyEvent.KEYCODE_BACKSLASH, new char[]{ 0x2B });
		tmp.put(KeyEvent.KEYCODE_SEMICOLON, new char[]{ 0x27 });
		tmp.put(KeyEvent.KEYCODE_APOSTROPHE, new char[]{ 0x28 });
		tmp.put(KeyEvent.KEYCODE_SLASH, new char[]{ 0x35 });
		tmp.put(KeyEvent.KEYCODE_DEL, new char[]{ 0x0E });
		tmp.put(KeyEvent.KEYCODE_GRAVE, new char[]{ 0x29 });
		// AT pairs the shared first code with the code of 2, and PLUS pairs it with the code of
		// EQUALS.
		tmp.put(KeyEvent.KEYCODE_AT, new char[]{ 0x2A, 0x03 });
		tmp.put(KeyEvent.KEYCODE_PLUS, new char[]{ 0x2A, 0x0D });
		
		// Make map unmodifiable and store it
		KEY_CODE_MAP = Collections.unmodifiableMap(tmp);
	}
}
