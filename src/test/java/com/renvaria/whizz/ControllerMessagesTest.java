/*
 * Launches WhizzMainActivity in landscape and drives its controller with messages as the host
 * would send them, through the hostSends helper. A JSON message is a leading "j" followed by the
 * JSON text. A keyboard message is the byte 0x6b, either alone or followed by a rect as four ints
 * and a keyboard type name. The tests check how these messages change the soft keyboard's IME
 * options, input type and visibility, and how a pending input rect moves the page on the next
 * resize. They also check that a listener that takes a message stops the controller's own
 * handling, and that disposed peers throw.
 */
package com.renvaria.whizz;

import static com.renvaria.whizz.WhizzMainActivityTest.hostSends;
import static com.renvaria.whizz.WhizzMainActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.renvaria.Broker;
import com.renvaria.Connection;
import com.renvaria.Controller;
import com.renvaria.PageInfo;
import com.renvaria.SoftKeyboard;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The controller's rules for the host's messages, through the app's controller. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ControllerMessagesTest {

	private WhizzMainActivity activity;
	private Controller controller;
	private SoftKeyboard keyboard;
	private InputMethodManager imm;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(WhizzMainActivity.class).setup().get();
		idle();
		controller = activity.retained.lcController;
		keyboard = controller.getSoftKeyboard();
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void hostSendsJson(final String json) {
		// The leading "j" marks the bytes as a JSON message.
		hostSends(activity.retained, ("j" + json).getBytes(StandardCharsets.UTF_8));
	}

	private void hostAsksForKeyboard(final int x, final int y, final int width, final int height, final String type) {
		final byte[] name = type.getBytes(StandardCharsets.UTF_8);
		// The first 17 bytes hold the tag byte and four 4-byte ints, in ByteBuffer's default
		// big-endian order, before the name.
		hostSends(activity.retained, ByteBuffer.allocate(17 + name.length).put((byte) 0x6b)
				.putInt(x).putInt(y).putInt(width).putInt(height).put(name).array());
	}

	@Test
	public void returnTypeReplacesOnlyTheActionBits() {
		// Starting with a flag next to the action shows below that only the action bits change.
		keyboard.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		hostSendsJson("{\"type\":\"setKeyboardReturnType\",\"keyboardReturnType\":\"Go\"}");
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO, keyboard.getImeOptions());
		hostSendsJson("{\"type\":\"setKeyboardReturnType\",\"keyboardReturnType\":\"Sideways\"}");
		// An unknown return type name falls back to IME_ACTION_UNSPECIFIED and still keeps the
		// flag.
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_UNSPECIFIED, keyboard.getImeOptions());
		hostSendsJson("{\"type\":\"setKeyboardShouldDismissOnReturn\",\"keyboardShouldDismissOnReturn\":true}");
		assertTrue(keyboard.shouldHideWhenActionKeyTapped());
	}

	@Test
	public void keyboardMessageShowsChoosesTypeOrHides() {
		// The tag byte alone shows the keyboard.
		hostSends(activity.retained, new byte[] { 0x6b });
		assertTrue(shadowOf(imm).isSoftInputVisible());
		hostAsksForKeyboard(0, 0, 10, 10, "URL");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, keyboard.getInputType());
		// The app's own map makes NumbersAndPunctuation plain text; an unknown name falls back to it.
		hostAsksForKeyboard(0, 0, 10, 10, "NumbersAndPunctuation");
		assertEquals(1, keyboard.getInputType());
		// Cleared first, so the next check proves the unknown name writes TYPE_CLASS_TEXT rather
		// than leaving the old value.
		keyboard.setInputType(0);
		hostAsksForKeyboard(0, 0, 10, 10, "Hologram");
		assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.getInputType());
		// Marked as showing, as the layout would, so that the "None" type has a keyboard to hide.
		ReflectionHelpers.setField(keyboard, "isVisible", true);
		hostAsksForKeyboard(0, 0, 10, 10, "None");
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void pendingInputRectScrollsThePageOnTheNextResize() {
		final com.renvaria.View view = activity.lcView;
		final PageInfo pageInfo = controller.getPageInfo();
		// Scale 2 halves the view height in page pixels; the offset of 7 must be reset to 0 by the
		// scroll.
		pageInfo.setScale(2);
		pageInfo.setClientOffsetX(7);
		// The input method now covers the bottom 100 pixels, as the layout would report.
		ReflectionHelpers.setField(keyboard, "isVisible", true);
		ReflectionHelpers.setField(keyboard, "height", 100);
		hostAsksForKeyboard(30, 500, 100, 40, "Default");
		// Shrinking the view by the keyboard's 100 pixels is the resize that applies the pending
		// rect.
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() - 100);
		final android.view.View content = activity.findViewById(android.R.id.content);
		final int[] location = new int[2];
		view.getLocationInWindow(location);
		// The visible height is the content's height less the keyboard and less the view's offset
		// below the content's top.
		final int visibleHeight = content.getHeight() - 100 - (location[1] - content.getTop());
		assertEquals(30, pageInfo.getSrcX(), 0);
		// The rect's bottom meets the bottom of the visible part: with a visible height of 600,
		// srcY is 500 - 300 + 40 = 240, and 240 + 300 = 540 = 500 + 40.
		assertEquals(500 - visibleHeight / 2f + 40, pageInfo.getSrcY(), 0.01);
		assertEquals(0, pageInfo.getClientOffsetX(), 0);
		// The rect is used once.
		pageInfo.setSrcX(0);
		// Growing back is a second resize; srcX staying 0 shows that the rect is not applied
		// again.
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() + 100);
		assertEquals(0, pageInfo.getSrcX(), 0);
	}

	/** A listener that takes every message. */
	private static class TakingListener extends MainActivity.Retained {
		@Override
		public boolean onReceivedServerMessage(final Controller controller, final byte[] data) {
			return true;
		}

		@Override
		public boolean onReceivedServerMessage(final Controller controller, final JSONObject json) {
			return true;
		}
	}

	@Test
	public void listenerIsAskedFirst() {
		controller.setListener(new TakingListener());
		keyboard.setImeOptions(EditorInfo.IME_ACTION_DONE);
		hostSendsJson("{\"type\":\"setKeyboardReturnType\",\"keyboardReturnType\":\"Go\"}");
		// The options stay unchanged because the listener took the message.
		assertEquals(EditorInfo.IME_ACTION_DONE, keyboard.getImeOptions());
		// Calls processServerMessage by reflection to see its return value: true, with the
		// keyboard still hidden.
		final boolean handled = ReflectionHelpers.callInstanceMethod(controller, "processServerMessage",
				ClassParameter.from(byte[].class, new byte[] { 0x6b }));
		assertTrue(handled);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void disposedPeersThrow() {
		final Connection.Def def = activity.retained.createConnectionDef();
		// The connection is made while the broker is still live, so the later call on the disposed
		// broker is the one expected to throw.
		final Connection connection = activity.retained.lcFramework.createConnectionThroughBroker(activity.retained.lcBroker, def);
		connection.dispose();
		assertThrows(IllegalStateException.class, connection::connect);
		final Broker broker = activity.retained.lcBroker;
		broker.dispose();
		assertThrows(IllegalStateException.class, broker::registerDevice);
		assertThrows(IllegalStateException.class, () -> activity.retained.lcFramework.createConnectionThroughBroker(broker, def));
		controller.dispose();
		assertThrows(IllegalStateException.class, controller::getPageInfo);
		// A second dispose throws too.
		assertThrows(IllegalStateException.class, controller::dispose);
		// unicodeToScancodes still answers after dispose, with an empty array instead of an
		// exception.
		assertArrayEquals(new int[0], controller.unicodeToScancodes('a'));
	}
}
