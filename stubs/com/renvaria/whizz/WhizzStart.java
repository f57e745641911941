/*
 * The start, not one of the tests: launches the manifest's launcher activity under Robolectric
 * (the Android host here), beside the stand-ins for the native engine and the sign-in service,
 * prints what is on screen and saves a screenshot to target/whizz.png. With -Dwhizz.user and
 * -Dwhizz.password it then logs in as that user; with -Dwhizz.type it types that text and Enter on
 * the soft keyboard. Run it with the README's start command.
 */
package com.renvaria.whizz;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.renvaria.ShadowController;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class WhizzStart {

	@Test
	public void start() throws Exception {
		SignInServer.start();
		final Context context = RuntimeEnvironment.getApplication();
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		final Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(getMainLooper()).idle();
		show(activity, "Launched " + launcher.getSimpleName());

		final String user = System.getProperty("whizz.user");
		if (user != null) {
			((EditText) activity.findViewById(R.id.login_user_edit_text)).setText(user);
			((EditText) activity.findViewById(R.id.login_password_edit_text)).setText(System.getProperty("whizz.password", ""));
			activity.findViewById(R.id.login_button).performClick();
			show(activity, "Logging in as " + user);
			for (int i = 0; i < 1000 && activity.findViewById(R.id.login_progress).isShown(); i++) {
				Thread.sleep(10);
				shadowOf(getMainLooper()).idle();
			}
			show(activity, "Login finished");
		}

		final String typed = System.getProperty("whizz.type");
		if (typed != null) {
			// Types on the soft keyboard as an input method does, then presses Enter.
			((MainActivity) activity).openKeyboard(null);
			final ViewGroup container = activity.findViewById(R.id.renvaria_container);
			final InputConnection input = container.getChildAt(0).onCreateInputConnection(new EditorInfo());
			for (final char c : typed.toCharArray()) {
				input.commitText(String.valueOf(c), 1);
			}
			input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			shadowOf(getMainLooper()).idle();
		}
		System.out.println("Host received: " + ShadowController.hostReceived(((MainActivity) activity).retained.lcController));

		final View decor = activity.getWindow().getDecorView();
		final Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		try (OutputStream out = new FileOutputStream("target/whizz.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/whizz.png");
	}

	private static void show(final Activity activity, final String heading) {
		System.out.println(heading + ":");
		final Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			final ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
			System.out.println("  dialog: " + shown.getTitle() + " | " + shown.getMessage());
		} else {
			System.out.println("  no dialog");
		}
		System.out.println("  login view shown: " + activity.findViewById(R.id.login_view).isShown()
				+ ", login button shown: " + activity.findViewById(R.id.login_button).isShown()
				+ ", spinner shown: " + activity.findViewById(R.id.login_progress).isShown());
	}
}
