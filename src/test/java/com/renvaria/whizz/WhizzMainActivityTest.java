/*
 * Robolectric tests that drive WhizzMainActivity in landscape through device registration,
 * connecting, disconnecting, dialogs, the loupe, the menus and host page messages. Each test
 * starts from an activity that launch() has already set up, and most call idle() first so that the
 * registration started at launch finishes. Engine events are faked by fetching the listenerProxy
 * objects of the broker and connection by reflection and calling them, or by calling the
 * controller's private message handler. After each step, idle() drains the main looper so posted
 * callbacks run before the assertions. The static helpers take the activity or retained state as
 * arguments so that any test can use them.
 */
package com.renvaria.whizz;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvaria.BrokerListener;
import com.renvaria.Connection;
import com.renvaria.ConnectionListener;
import com.renvaria.PageInfo;
import com.renvaria.ShadowController;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class WhizzMainActivityTest {

	/**
	 * Kept so the rotation test can recreate the activity and later pause, stop and destroy it.
	 */
	private ActivityController<WhizzMainActivity> activityController;
	private WhizzMainActivity activity;
	/**
	 * Captured at launch so the rotation test can check that the recreated activity holds this
	 * same object.
	 */
	private MainActivity.Retained retained;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume and makes it visible.
		// Registration begins here, but its result waits on the main looper, which is why the
		// first test still finds the progress dialog showing.
		activityController = Robolectric.buildActivity(WhizzMainActivity.class).setup();
		activity = activityController.get();
		retained = activity.retained;
	}

	/**
	 * The main looper is paused under Robolectric, so callbacks posted by the code under test run
	 * only when this drains the queued tasks.
	 */
	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE are both reported as hidden; an id missing from
	 * the layout throws a NullPointerException.
	 */
	static boolean shown(final MainActivity activity, final int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Gives null both when no dialog was shown and when the latest one has been dismissed, so a
	 * later cast sees null rather than a stale dialog.
	 */
	static Dialog latestDialog() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/**
	 * Reads the android.R.id.message TextView; a dialog without that view throws a
	 * NullPointerException.
	 */
	static String message(final Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The def comes from retained, so it carries the app's own settings, and only the URL is
	 * overridden (null means no page to open). The idle() call lets the connect result callback
	 * run.
	 */
	private void connect(final String openUrlString) {
		final Connection.Def def = retained.createConnectionDef();
		def.openUrlString = openUrlString;
		retained.connect(def);
		idle();
	}

	@Test
	public void launchRegistersTheDeviceThenShowsTheLogin() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// Index 0 works because the registration progress dialog is the first dialog the launch
		// shows.
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(activity.getString(R.string.registering_device), shadowOf(progress).getMessage());
		idle();
		assertFalse(progress.isShowing());
		assertTrue(retained.lcBroker.isDeviceRegistered());
		assertTrue(shown(activity, R.id.login_view));
		assertTrue(shown(activity, R.id.login_button));
		assertFalse(shown(activity, R.id.login_progress));
	}

	@Test
	public void failedRegistrationOffersToRegisterAgain() throws Exception {
		// The first registration completes here, so a device uid exists and signedBefore can be
		// compared with the signature produced after re-registering.
		idle();
		final URL url = new URL("https://learning.example/page");
		final String signedBefore = retained.lcBroker.signUrlAndGetQueryString("GET", url).queryString;
		// This is the listener the engine side calls, so invoking it makes the failure reach the
		// activity just as a real engine callback would.
		final BrokerListener engineSide = ReflectionHelpers.getField(retained.lcBroker, "listenerProxy");
		engineSide.onBrokerRegisterDeviceFailed(retained.lcBroker);
		idle();
		final AlertDialog dialog = (AlertDialog) latestDialog();
		assertEquals(activity.getString(R.string.registering_device_failed), message(dialog));
		assertEquals(activity.getString(R.string.register), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		// The neutral button starts a new registration and dismisses the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// A new registration gives a new device uid, which the signed query carries.
		assertNotEquals(signedBefore, retained.lcBroker.signUrlAndGetQueryString("GET", url).queryString);
		assertTrue(shown(activity, R.id.login_view));
	}

	@Test
	public void connectingHidesTheLoginAndOpensTheUrl() {
		idle();
		connect("https://learning.example/page");
		assertTrue(retained.lcConnection.isConnected());
		assertFalse(shown(activity, R.id.login_view));
		// A singleton list means the URL is the only thing sent to the host, as a "command:go"
		// line; any other command sent on connect would fail this check.
		assertEquals(Collections.singletonList("command:go https://learning.example/page"),
				ShadowController.hostReceived(retained.lcController));
	}

	@Test
	public void connectionFailureShowsTheHostsMessageElseTheTypes() {
		idle();
		connect(null);
		final ConnectionListener engineSide = ReflectionHelpers.getField(retained.lcConnection, "listenerProxy");
		final Map<String, Object> params = new HashMap<>();
		params.put("message", "The session has ended.");
		engineSide.onConnectionFailed(retained.lcConnection, ConnectionListener.FailureType.SESSION, params);
		idle();
		AlertDialog dialog = (AlertDialog) latestDialog();
		assertEquals(activity.getString(R.string.connection_failed_title), shadowOf(dialog).getTitle());
		assertEquals("The session has ended.", message(dialog));
		// The same map is reused with an empty message, so an empty string has to count as missing
		// for the AUTHENTICATION text to appear.
		params.put("message", "");
		engineSide.onConnectionFailed(retained.lcConnection, ConnectionListener.FailureType.AUTHENTICATION, params);
		idle();
		dialog = (AlertDialog) latestDialog();
		assertEquals(activity.getString(R.string.connection_failed_authentication_message), message(dialog));
	}

	@Test
	public void disconnectBringsTheLoginBack() {
		idle();
		connect(null);
		// The host drops the connection: the controller stops and the login shows again.
		retained.lcConnection.disconnect();
		idle();
		assertTrue(shown(activity, R.id.login_view));
		assertTrue(shown(activity, R.id.login_button));
		// The disconnected message is stored in dialogInfos under DIALOG_CONNECT, so the connect
		// dialog can show it.
		assertEquals(activity.getString(R.string.connection_failed_disconnected_message),
				retained.dialogInfos[MainActivity.DIALOG_CONNECT].message);
		// Reconnects on the same retained state to exercise the app-initiated path.
		connect(null);
		retained.disconnect();
		idle();
		assertTrue(shown(activity, R.id.login_view));
	}

	@Test
	public void loupeButtonTogglesTheLoupeAndItsIcon() {
		idle();
		final com.renvaria.View view = activity.lcView;
		final ImageButton button = activity.findViewById(R.id.loupe_button);
		button.performClick();
		idle();
		assertTrue(view.isLoupeEnabled());
		// The loupe must stay on after a touch is released; it is turned off only by the next
		// click.
		assertFalse(view.shouldAutoDisableLoupeOnTouchRelease());
		// getCreatedFromResId identifies which drawable resource the button currently shows.
		assertEquals(R.drawable.loupe_icon_highlight, shadowOf(button.getDrawable()).getCreatedFromResId());
		// The loupe, 300 wide and 150 above its source, ends at the view's bottom-right corner.
		assertEquals(new PointF(view.getWidth() - 150, view.getHeight()), view.getLoupeSource());
		button.performClick();
		idle();
		assertFalse(view.isLoupeEnabled());
		assertEquals(R.drawable.loupe_icon, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void keyboardMenuItemAndButtonShowTheSoftKeyboard() {
		idle();
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Menu.FIRST is the keyboard menu item.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// The keyboard is hidden first so that the next assertion proves openKeyboard shows it,
		// rather than seeing what the menu item left behind.
		imm.hideSoftInputFromWindow(activity.lcView.getWindowToken(), 0);
		// This is the button's click handler called with a null View, so the handler must not use
		// its argument.
		activity.openKeyboard(null);
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void profilingMenuStartsAndStopsTheProfiler() throws Exception {
		idle();
		// Clicking an item does not rebuild this menu, so onPrepareOptionsMenu is called by hand
		// after each step to see the current items.
		final RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_item_start_profiling), menu.findItem(Menu.FIRST + 1).getTitle());
		shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
		activity.onPrepareOptionsMenu(menu);
		// While the profiler runs, the start item is absent from the prepared menu, not merely
		// renamed.
		assertEquals(null, menu.findItem(Menu.FIRST + 1));
		// Menu.FIRST + 2 stops the profiler, which writes gmon.out into the app's files directory.
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		final File profile = new File(activity.getFilesDir(), "gmon.out");
		assertTrue(Files.readString(profile.toPath()).contains("profiled for"));
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.menu_item_start_profiling), menu.findItem(Menu.FIRST + 1).getTitle());
	}

	@Test
	public void notAUserOpensTheSignUpPage() {
		// No idle() is needed here: opening the sign-up page does not depend on registration.
		activity.openNotAUserUrl(null);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.whizz_not_a_user_url), intent.getDataString());
	}

	/** What the engine hands over when the host sends a message. */
	static void hostSends(final MainActivity.Retained retained, final byte[] message) {
		// Calls the controller's private handler by reflection, then idles so that any work the
		// handler posts runs before the caller checks state.
		ReflectionHelpers.callInstanceMethod(retained.lcController, "processServerMessageOnRenvaRiaThread",
				ClassParameter.from(byte[].class, message));
		idle();
	}

	private static byte[] pageMessage(final int srcX, final int srcY, final int srcWidth) {
		// The 14 bytes are the byte 'v', a zero byte, then three big-endian ints (1 + 1 + 4 + 4 +
		// 4). For example, (100, 50, 512) gives 'v', 0, 00000064, 00000032, 00000200.
		return ByteBuffer.allocate(14).put((byte) 'v').put((byte) 0).putInt(srcX).putInt(srcY).putInt(srcWidth).array();
	}

	@Test
	public void hostPageMessageMovesAndScalesTheShownPart() {
		idle();
		connect(null);
		final int width = activity.lcView.getWidth();
		final int height = activity.lcView.getHeight();
		// A source width of half the view width gives scale 2. For a 1000x600 view, srcWidth is
		// 500, so scale is 1000 / 500 = 2 and the shown height is 600 / 2 = 300.
		hostSends(retained, pageMessage(100, 50, width / 2));
		final PageInfo pageInfo = retained.lcController.getPageInfo();
		assertEquals(100, pageInfo.getSrcX(), 0);
		assertEquals(50, pageInfo.getSrcY(), 0);
		// The tolerances absorb width / 2 rounding down for an odd width; for a 1001-wide view,
		// 1001 / 500 = 2.002.
		assertEquals(2, pageInfo.getScale(), 0.01);
		assertEquals(height / 2f, pageInfo.getSrcHeight(), 0.5);
		// Zoomed far out, the shown height stops at the host display's.
		hostSends(retained, pageMessage(0, 0, width * 100));
		assertEquals(retained.lcConnection.getHostDisplayHeight(), pageInfo.getSrcHeight(), 0);
	}

	@Test
	public void rotationKeepsRetainedAndFinishingDisposesTheConnection() {
		idle();
		connect(null);
		final Connection connection = retained.lcConnection;
		// recreate() builds a new activity instance as a configuration change would, so the
		// retained object must carry the connection across.
		activityController.recreate();
		final WhizzMainActivity rotated = activityController.get();
		assertNotEquals(activity, rotated);
		assertSame(retained, rotated.retained);
		assertSame(connection, rotated.retained.lcConnection);
		assertSame(connection, retained.lcController.getConnection());
		// After recreation the controller must draw into the new activity's view, not the old one.
		assertSame(rotated.lcView, retained.lcController.getView());
		// finish() marks the activity as finishing, which is what separates this destroy from the
		// recreate above, where the connection survived.
		rotated.finish();
		activityController.pause().stop().destroy();
		assertEquals(null, retained.lcConnection);
		// After disposal, the old Connection object throws on use instead of reporting a state.
		assertThrows(IllegalStateException.class, connection::isConnected);
	}
}
