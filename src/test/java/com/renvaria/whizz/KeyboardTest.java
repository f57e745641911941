/*
 * Launches WhizzMainActivity in landscape, opens the soft keyboard and takes the input connection
 * that the container's first child creates, so tests can type as an input method does. host is the
 * list of messages the controller sent to the host. Tests read it after typing, so it gathers what
 * each test's input produced. The tests check which input type the editor is offered, which codes
 * committed text and keys become, and when Enter hides the keyboard.
 */
package com.renvaria.whizz;

import static com.renvaria.whizz.WhizzMainActivityTest.hostSends;
import static com.renvaria.whizz.WhizzMainActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.renvaria.Controller;
import com.renvaria.ShadowController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Typing on the soft keyboard, as an input method does through the keyboard's input connection. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class KeyboardTest {

	private WhizzMainActivity activity;
	private Controller controller;
	private InputConnection input;
	private List<String> host;

	@Before
	public void showKeyboard() {
		activity = Robolectric.buildActivity(WhizzMainActivity.class).setup().get();
		idle();
		controller = activity.retained.lcController;
		activity.openKeyboard(null);
		final ViewGroup container = activity.findViewById(R.id.renvaria_container);
		// The first child of renvaria_container is the view that creates the input connection.
		input = container.getChildAt(0).onCreateInputConnection(new EditorInfo());
		host = ShadowController.hostReceived(controller);
	}

	@Test
	public void plainTextIsOfferedAsTheNullInputType() {
		final ViewGroup container = activity.findViewById(R.id.renvaria_container);
		controller.getSoftKeyboard().setImeOptions(EditorInfo.IME_ACTION_GO);
		controller.getSoftKeyboard().setInputType(InputType.TYPE_CLASS_TEXT);
		final EditorInfo text = new EditorInfo();
		container.getChildAt(0).onCreateInputConnection(text);
		// Plain text is offered as TYPE_NULL while the IME options pass through; the phone class
		// below is offered as it is.
		assertEquals(InputType.TYPE_NULL, text.inputType);
		assertEquals(EditorInfo.IME_ACTION_GO, text.imeOptions);
		controller.getSoftKeyboard().setInputType(InputType.TYPE_CLASS_PHONE);
		final EditorInfo phone = new EditorInfo();
		container.getChildAt(0).onCreateInputConnection(phone);
		assertEquals(InputType.TYPE_CLASS_PHONE, phone.inputType);
	}

	/**
	 * A press and then a release, as an input method sends for one key.
	 */
	private void type(final int keyCode) {
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void committedTextReachesTheHostAsScancodes() {
		for (final String c : new String[] { "a", "b", "1" }) {
			input.commitText(c, 1);
		}
		type(KeyEvent.KEYCODE_ENTER);
		// There are two codes for each committed character in commit order, then two for Enter;
		// the pair for "a" matches unicodeToScancodes('a').
		assertEquals(Arrays.asList("key:0x1e", "key:0x9e", "key:0x30", "key:0xb0", "key:0x02", "key:0x82",
				"key:0x1c", "key:0x9c"), host);
		assertArrayEquals(new int[] { 0x1e, 0x9e }, controller.unicodeToScancodes('a'));
	}

	@Test
	public void shiftedKeySendsShiftFirstAndReleasesItLast() {
		type(KeyEvent.KEYCODE_AT);
		// The shift pair wraps the key's own pair, with 0x2a first and 0xaa last.
		assertEquals(Arrays.asList("key:0x2a", "key:0x03", "key:0x83", "key:0xaa"), host);
	}

	@Test
	public void enterHidesTheKeyboardOnlyWhenTheHostAsked() {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The input method now covers part of the screen, as the layout would report.
		ReflectionHelpers.setField(controller.getSoftKeyboard(), "isVisible", true);
		type(KeyEvent.KEYCODE_ENTER);
		// Enter alone leaves the keyboard up, since the host has not asked for it to be dismissed.
		assertTrue(shadowOf(imm).isSoftInputVisible());
		hostSends(activity.retained, ("j{\"type\":\"setKeyboardShouldDismissOnReturn\",\"keyboardShouldDismissOnReturn\":true}")
				.getBytes(StandardCharsets.UTF_8));
		type(KeyEvent.KEYCODE_ENTER);
		// After the host's message, the same Enter hides it.
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
