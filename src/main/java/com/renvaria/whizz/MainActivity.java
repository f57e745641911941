/*
 * Hosts a remote-rendered com.renvaria View inside an Android activity, keeping the framework
 * objects in a Retained object that survives configuration changes through
 * onRetainNonConfigurationInstance. When no Retained object comes back, onCreate builds one, and
 * its first attach initializes the Framework, Broker and Controller; it then starts device
 * registration behind a progress dialog. Broker, connection and controller callbacks on Retained
 * drive a chain of dialogs: a registered device offers Connect, a failed registration offers
 * Register, and a failed or stopped connection offers Connect again. Dialog titles and messages
 * live in Retained.dialogInfos, indexed by the DIALOG_ constants, so they outlive each activity
 * instance.
 */
package com.renvaria.whizz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvaria.Broker;
import com.renvaria.BrokerListener;
import com.renvaria.Connection;
import com.renvaria.ConnectionListener;
import com.renvaria.Controller;
import com.renvaria.ControllerListener;
import com.renvaria.Framework;
import com.renvaria.PageInfo;
import com.renvaria.View;
import com.renvaria.common.FixedAspectRatioFrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Dialog ids double as indexes into Retained.dialogInfos, so NUM_DIALOGS must stay one past
	 * the highest id; createDialogInfos allocates exactly that many entries.
	 */
	protected static final int DIALOG_PROGRESS = 0;
	protected static final int DIALOG_OK = 1;
	protected static final int DIALOG_REGISTER_DEVICE = 2;
	protected static final int DIALOG_CONNECT = 3;
	protected static final int NUM_DIALOGS = 4;

	/**
	 * Created per activity instance and disposed in onDestroy, while the framework that made it
	 * lives on in retained.
	 */
	protected View lcView;
	protected Retained retained;

	static {
		// Runs when the class loads, before onCreate inflates R.layout.main, so the layout can
		// read its aspect-ratio attribute from this app's styleable ids.
		FixedAspectRatioFrameLayout.setAspectRatioAttribute(
				R.styleable.FixedAspectRatioFrameLayout,
				R.styleable.FixedAspectRatioFrameLayout_aspectRatio);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Non-null only when a previous instance returned its Retained from
		// onRetainNonConfigurationInstance during a configuration change.
		retained = (Retained) getLastNonConfigurationInstance();
		final boolean isNewProcess = retained == null;
		if (isNewProcess) {
			retained = createRetained();
		} else {
			// The previous instance's onDestroy detached itself, so a reused Retained has no
			// activity.
			assert retained.activity == null;
		}
		// Attaching first makes Retained initialize on its first attach, so lcFramework exists
		// before createView below.
		retained.setActivity(this);
		
		lcView = retained.lcFramework.createView(this);
		{
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.setMargins(0, 0, 0, 0);
			ViewGroup lcViewContainer = findViewById(R.id.renvaria_container);
			lcViewContainer.addView(lcView, layoutParams);
		}
		// Registration starts only with a fresh Retained, so a rotation keeps the existing
		// registration and connection.
		retained.setView(lcView); 
		if (isNewProcess)
			retained.registerDevice();
		
		// Lets the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return retained;
	}

	@Override
	protected void onDestroy() {
		assert retained.activity == this;
		// Only a real finish releases the connection; a configuration change keeps it in retained
		// for the next instance.
		if (isFinishing())
			retained.onFinishing();

		// The controller and Retained drop this instance before the view is disposed, so the next
		// instance can attach cleanly.
		retained.setView(null);
		retained.setActivity(null);
		
		lcView.dispose();
		lcView = null;
		retained = null;
		super.onDestroy();
	}

	protected Retained createRetained() {
		return new Retained();
	}

	/**
	 * removeDialog throws away the cached dialog so onCreateDialog rebuilds it from the new text;
	 * a null title or message leaves that part blank.
	 */
	protected void showDialog(int dialogId, String title, String message) {
		removeDialog(dialogId);
		DialogInfo dialogInfo = retained.dialogInfos[dialogId];
		dialogInfo.title = title;
		dialogInfo.message = message;
		showDialog(dialogId);
	}

	/**
	 * Hook that subclasses can override per dialog id to customize the builder.
	 */
	protected AlertDialog.Builder createAlertDialogBuilder(int id) {
		return new AlertDialog.Builder(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_PROGRESS becomes a spinner; each other id becomes an alert with a single neutral
		// button whose action moves the flow on.
		Dialog dialog = null;
		DialogInfo dialogInfo = retained.dialogInfos[id];
		AlertDialog.Builder alertDialogBuilder = null;
		switch (id) {
		case DIALOG_PROGRESS: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (dialogInfo.message != null)
				progressDialog.setMessage(dialogInfo.message);
			break;
		}
		case DIALOG_OK: {
			alertDialogBuilder = createAlertDialogBuilder(id).setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			break;
		}
		case DIALOG_REGISTER_DEVICE: {
			alertDialogBuilder = createAlertDialogBuilder(id).setNeutralButton(R.string.register,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Registering again shows the progress dialog once more and waits for
							// the broker's result.
							retained.registerDevice();
						}
					});
			break;
		}
		case DIALOG_CONNECT: {
			alertDialogBuilder = createAlertDialogBuilder(id).setNeutralButton(R.string.connect,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							retained.connect();
						}
					});
			break;
		}
		default: {
			assert false;
			break;
		}
		}

		if (alertDialogBuilder != null) {
			if (dialogInfo.title != null)
				alertDialogBuilder.setTitle(dialogInfo.title);
			if (dialogInfo.message != null)
				alertDialogBuilder.setMessage(dialogInfo.message);
			// Not cancelable, so the back key cannot dismiss the alert; only its button closes it.
			alertDialogBuilder.setCancelable(false);
			dialog = alertDialogBuilder.create();
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		DialogInfo dialogInfo = retained.dialogInfos[id];

		dialog.setTitle(dialogInfo.title);
		if (dialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(dialogInfo.message);
		} else if (dialog instanceof ProgressDialog) {
			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(dialogInfo.message);
		}
	}

	/*
	 * Menu Items
	 */

	private static final int MENU_ITEM_KEYBOARD = Menu.FIRST;
	private static final int MENU_ITEM_START_PROFILING = Menu.FIRST + 1;
	private static final int MENU_ITEM_STOP_PROFILING = Menu.FIRST + 2;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare, so clearing first prevents duplicate items.
		menu.clear();
		/*
		 * Always start by adding the keyboard button.
		 */
		menu.add(Menu.NONE, MENU_ITEM_KEYBOARD, Menu.NONE,
				R.string.menu_item_keyboard);
		// Offers Start when profiling is possible, otherwise Stop while profiling runs, and
		// neither when both checks are false.
		if (retained.lcFramework.canProfile())
			menu.add(Menu.NONE, MENU_ITEM_START_PROFILING, Menu.NONE,
					R.string.menu_item_start_profiling);
		else if (retained.lcFramework.isProfiling())
			menu.add(Menu.NONE, MENU_ITEM_STOP_PROFILING, Menu.NONE,
					R.string.menu_item_stop_profiling);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_ITEM_KEYBOARD:
			retained.lcController.getSoftKeyboard().setVisible(true);
			break;
		case MENU_ITEM_START_PROFILING:
			retained.lcFramework.startProfiling();
			break;
		case MENU_ITEM_STOP_PROFILING:
			retained.lcFramework.stopProfiling();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Its android.view.View parameter fits the click-handler shape and is ignored; it opens the
	 * same soft keyboard as the menu item.
	 */
	public void openKeyboard(android.view.View view) {
		retained.lcController.getSoftKeyboard().setVisible(true);
	}

	/**
	 * Text for one dialog id; a null field leaves that part of the dialog blank.
	 */
	protected static class DialogInfo {
		protected String message;
		protected String title;
	}

	/**
	 * Outlives activity instances and listens to the broker, connection and controller, so
	 * callbacks always reach the currently attached activity through the activity field.
	 */
	public static class Retained implements BrokerListener, ConnectionListener,
			ControllerListener {

		protected MainActivity activity;
		protected DialogInfo[] dialogInfos;
		protected boolean initialized;

		protected Broker lcBroker;
		protected Connection lcConnection;
		protected Controller lcController;
		protected Framework lcFramework;

		/**
		 * Attaching the same instance again is a no-op; initialize runs only on the first non-null
		 * attach because it needs an activity for the package manager and application.
		 */
		protected void setActivity(MainActivity activity) {
			if (this.activity == activity)
				return;
			this.activity = activity;
			if (this.activity != null && !initialized) {
				initialize();
				assert initialized;
			}
		}

		protected void initialize() {
			assert !initialized;

			{
				ArrayList<DialogInfo> dialogInfos = createDialogInfos();
				this.dialogInfos = dialogInfos.toArray(new DialogInfo[dialogInfos.size()]);
			}

			// Falls back to "unknown" when the package lookup fails.
			String version = "unknown";
			try {
				PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {

			}

			// Built on the application context rather than the activity, so it is not tied to one
			// activity instance.
			lcFramework = new Framework(activity.getApplication(), "com.renvaria.whizz", version);
			{
				Broker.Def def = new Broker.Def();
				def.productKey = "YOUR_PRODUCT_KEY";
				def.productSecret = "YOUR_PRODUCT_SECRET";
				def.serverUrl = Config.SERVER_URL;
				def.listener = this;
				lcBroker = lcFramework.createBroker(def);
			}
			lcController = lcFramework.createController();
			lcController.setListener(this);
			lcController.setOneTouchSwipeMode(Config.ONE_FINGER_SWIPE_MODE);
			lcController.setTwoTouchSwipeMode(Config.TWO_FINGER_SWIPE_MODE);

			initialized = true;
		}

		/**
		 * Overrides must return at least NUM_DIALOGS entries, because dialogs are looked up by id.
		 */
		protected ArrayList<DialogInfo> createDialogInfos() {
			ArrayList<DialogInfo> dialogInfos = new ArrayList<DialogInfo>();
			for(int i = 0; i < NUM_DIALOGS; ++i)
				dialogInfos.add(new DialogInfo());
			return dialogInfos;
		}

		protected void setView(View lcView) {
			lcController.setView(lcView);
		}

		/**
		 * The spinner goes up before the request; the broker answers through
		 * onBrokerRegisteredDevice or onBrokerRegisterDeviceFailed.
		 */
		protected void registerDevice() {
			activity.showDialog(DIALOG_PROGRESS, null,
					getString(R.string.registering_device));

			lcBroker.registerDevice();
		}

		protected Connection.Def createConnectionDef() {
			Connection.Def def = new Connection.Def();
			// Makes connection callbacks land on this Retained object.
			def.listener = this;
			return def;
		}

		protected void connect() {
			connect(createConnectionDef());
		}

		protected void connect(Connection.Def connectionDef) {
			// Reached through the Connect button, which appears only after a successful
			// registration or after a failed or stopped connection.
			assert lcBroker.isDeviceRegistered();

			// A retry after a failure or a stop lets go of the earlier connection first.
			if (lcConnection != null)
				disconnect();
			lcConnection = lcFramework.createConnectionThroughBroker(lcBroker,
					connectionDef);
			// The controller is wired to the new connection before connect() starts it.
			lcController.setConnection(lcConnection);
			lcConnection.connect();
		}

		/**
		 * Requires lcConnection to be non-null; the controller lets go before the connection is
		 * disconnected and disposed.
		 */
		protected void disconnect() {
			lcController.setConnection(null);
			lcConnection.disconnect();
			lcConnection.dispose();
			lcConnection = null;
		}

		/*
		 * RenvaRia BrokerListener
		 */

		@Override
		public void onBrokerRegisteredDevice(Broker broker, String uid) {
			// Callbacks touch dialogs, so they are expected on the main thread; the assert is
			// checked only when assertions are enabled.
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();

			// Replaces the registration spinner with the Connect prompt.
			activity.dismissDialog(DIALOG_PROGRESS);
			activity.showDialog(DIALOG_CONNECT);
		}

		@Override
		public void onBrokerRegisterDeviceFailed(Broker broker) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();

			activity.showDialog(DIALOG_REGISTER_DEVICE, null,
					getString(R.string.registering_device_failed));
		}

		/*
		 * RenvaRia ConnectionListener
		 */

		@Override
		public void onConnectionSucceeded(Connection connection,
				Map<String, Object> config) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
			
			// A "url" value u in the connection config becomes the controller command "go u"; with
			// no url nothing is sent.
			String url = (String) config.get("url");
			if (url != null)
				lcController.sendCommand(String.format("go %s", url));
		}

		@Override
		public void onConnectionFailed(Connection connection,
				FailureType failureType, Map<String, Object> response) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
			final String message = getConnectionFailedMessage(failureType,
					response);
			displayConnectionFailedMessage(message);
		}

		protected void displayConnectionFailedMessage(String message) {
			activity.showDialog(DIALOG_CONNECT,
					getString(R.string.connection_failed_title), message);
		}

		/**
		 * A non-empty "message" from the server response replaces the local text; a null response
		 * or a missing or empty message keeps the local string.
		 */
		protected String getConnectionFailedMessage(FailureType failureType,
				Map<String, Object> response) {
			String message = getConnectionFailedMessage(failureType);
			if (response != null) {
				String renvaRiaMessage = (String) response.get("message");
				if (renvaRiaMessage != null && !renvaRiaMessage.equals(""))
					message = renvaRiaMessage;
			}
			return message;
		}

		/**
		 * Maps each known failure type to its own string resource; any other type gets the default
		 * message.
		 */
		protected String getConnectionFailedMessage(FailureType failureType) {
			int strId;
			switch (failureType) {
			case CONNECTION:
				strId = R.string.connection_failed_connection_message;
				break;
			case AUTHENTICATION:
				strId = R.string.connection_failed_authentication_message;
				break;
			case HTTP:
				strId = R.string.connection_failed_http_message;
				break;
			case LIVE_CIRRUS:
				strId = R.string.connection_failed_live_cirrus_message;
				break;
			case SESSION:
				strId = R.string.connection_failed_session_message;
				break;
			default:
				strId = R.string.connection_failed_default_message;
				break;
			}
			return getString(strId);
		}

		/**
		 * Only checks the thread; a disconnect changes nothing on screen here.
		 */
		@Override
		public void onConnectionDisconnected(Connection connection) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
		}

		/*
		 * RenvaRia ControllerListener
		 */

		@Override
		public boolean onReceivedServerMessage(Controller controller,
				byte[] data) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();

			boolean result = false;

			// Layout: one tag byte, then for 'v' a view id byte and three big-endian ints: srcX,
			// srcY, srcWidth.
			ByteBuffer buffer = ByteBuffer.wrap(data);

			switch (buffer.get()) {
			case 'v': {
				int viewId = buffer.get();
				// Only view 0 updates the page, but every 'v' message is reported as handled.
				if (viewId == 0) {
					PageInfo pageInfo = lcController.getPageInfo();
					pageInfo.setSrcX(buffer.getInt());
					pageInfo.setSrcY(buffer.getInt());
					pageInfo.setSrcWidth(buffer.getInt());
					// Example: a 1080x1920 view with srcWidth 540 gives scale 2, so the src height
					// is 1920/2 = 960; a host display height of 800 then cuts it to 800.
					pageInfo.setScale(activity.lcView.getWidth()
							/ pageInfo.getSrcWidth());
					// Keep the src height of the page between 1 and the
					// height of the host display.
					pageInfo.setSrcHeight(activity.lcView.getHeight()
							/ pageInfo.getScale());
					pageInfo.setSrcHeight(Math.min(
							Math.max(pageInfo.getSrcHeight(), 1),
							lcConnection.getHostDisplayHeight()));
					pageInfo.setClientOffsetX(0);
					pageInfo.setClientOffsetY(0);
				}
				result = true;
				break;
			}
			}

			// Any tag other than 'v' returns false, leaving the message unhandled.
			return result;
		}

		@Override
		public boolean onReceivedServerMessage(Controller controller,
				JSONObject json) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
			// JSON server messages are left unhandled.
			return false;
		}

		@Override
		public void onStopped(Controller controller) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
			// The controller stopped, so the user is offered a new connection.
			activity.showDialog(DIALOG_CONNECT,
					getString(R.string.connection_failed_title),
					getString(R.string.connection_failed_disconnected_message));
		}

		@Override
		public void onTopPageChanged(Controller controller, int pageIndex) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
		}
		
		/**
		 * Called from onDestroy only when the activity finishes; does nothing if no connection was
		 * made.
		 */
		public void onFinishing() {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
			if (lcConnection != null) {
				lcConnection.dispose();
				lcConnection = null;
			}
		}

		@Override
		public void onMouseClicked(Controller controller, int x, int y) {
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
		}							


		@Override
		public void onSoftKeyboardVisiblityChanged(Controller controller,
				boolean visible) {
			
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();
		}

		@Override
		public void onLoupeEnabledOrDisabled(Controller controller,
				boolean enabled) {
			// Only checks the thread; loupe changes need no action here.
			assert Looper.getMainLooper().getThread() == Thread
					.currentThread();			
		}

		/**
		 * Convenience method for retained.activity.getString
		 * 
		 * @param resId
		 *            Resource ID.
		 * @return String from resource ID.
		 */
		protected String getString(int resId) {
			// Uses the currently attached activity, so callers must run while one is attached.
			return activity.getString(resId);
		}
		
	}

}
