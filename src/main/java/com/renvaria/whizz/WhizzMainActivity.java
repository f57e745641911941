/*
 * Runs a landscape login screen on top of MainActivity, adds a loupe toggle, and shows dialogs for
 * login failures. When the user presses login, the retained state's connect marks itself
 * authenticating and posts the typed credentials and a device description through AsyncUrlLoader.
 * On HTTP 200 it passes the response body as a signon parameter into the base connection; on any
 * other outcome it picks a dialog from the exception or the status code. WhizzRetained outlives
 * each activity instance and calls refreshLoginViewState after each connection event, so the login
 * view follows isAuthenticating and the connection state. WhizzAlertDialogBuilder places dialog
 * buttons by screen position rather than by role.
 */
package com.renvaria.whizz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.renvaria.Broker;
import com.renvaria.Connection;
import com.renvaria.ConnectionListener;
import com.renvaria.Controller;
import com.renvaria.common.AsyncUrlLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WhizzMainActivity extends MainActivity {

    /**
     * These ids must stay contiguous from NUM_DIALOGS, because isWhizzDialog treats NUM_DIALOGS up
     * to NUM_WHIZZ_DIALOGS (exclusive) as this class's range. DIALOG_OK and DIALOG_CONNECT are
     * handled elsewhere, so a new id belongs before NUM_WHIZZ_DIALOGS.
     */
    static final protected int WHIZZ_DIALOG_RECOVER_PASSWORD = NUM_DIALOGS;
    static final protected int WHIZZ_DIALOG_NOT_ACTIVATED = WHIZZ_DIALOG_RECOVER_PASSWORD + 1;
    static final protected int WHIZZ_DIALOG_COMING_SOON = WHIZZ_DIALOG_NOT_ACTIVATED + 1;
    /**
     * Exclusive upper bound of this class's range: if NUM_DIALOGS is n, the three ids are n, n+1
     * and n+2, and this bound is n+3.
     */
    static final protected int NUM_WHIZZ_DIALOGS = WHIZZ_DIALOG_COMING_SOON + 1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The landscape request is made before the base onCreate runs, so it is already in place
        // for any setup the base class does.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected MainActivity.Retained createRetained() {
        // getWhizzRetained relies on this returning a WhizzRetained, because it casts the base
        // class's retained field.
        return new WhizzRetained();
    }
    
    private WhizzRetained getWhizzRetained() {
        // The cast holds only while createRetained returns a WhizzRetained; any other Retained
        // type would make this throw ClassCastException.
        return (WhizzRetained)retained;
    }
    
    @Override
    protected AlertDialog.Builder createAlertDialogBuilder(int id) {
        // Every dialog id gets the position-aware builder. The negative, neutral and positive
        // buttons set in onCreateDialog therefore land in the left, middle and right slots.
        return new WhizzAlertDialogBuilder(this);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // No dialog is built for DIALOG_CONNECT; only the login view is refreshed. Because null is
        // returned, the framework shows nothing and keeps nothing for this id.
        case DIALOG_CONNECT:
            assert(dialog == null);
            refreshLoginViewState();
            break;
        case WHIZZ_DIALOG_RECOVER_PASSWORD:
        {
            // The left button only cancels, and the right button opens the password recovery page
            // in a browser before cancelling. Because setCancelable(false) is set, the back key
            // cannot dismiss the dialog and one of the buttons must be pressed.
            dialog = createAlertDialogBuilder(id)
                .setTitle(R.string.whizz_auth_failure_incorrect_login_title)
                .setMessage(R.string.whizz_auth_failure_recover_password_message)
                .setNegativeButton(R.string.whizz_auth_failure_recover_password_negative_button,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.whizz_auth_failure_recover_password_positive_button,
                        new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int id) {
                        String urlString =
                            getString(R.string.whizz_password_recovery_url);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(urlString));
                        startActivity(browserIntent);
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .create();
        }
        break;
        case WHIZZ_DIALOG_NOT_ACTIVATED:
        case WHIZZ_DIALOG_COMING_SOON:
        {
            // Both ids share this builder and the same two buttons; the inner switch below only
            // adds the title and message that differ.
            AlertDialog.Builder alertDialogBuilder = createAlertDialogBuilder(id)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.whizz_contact_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String email =
                            getString(R.string.whizz_contact_email_address);
                        String subject =
                            getString(R.string.whizz_contact_subject);
                        // EXTRA_EMAIL takes a String array of recipients. createChooser with a
                        // null title lets the user pick which installed app sends the message.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain"); 
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        Intent mailer = Intent.createChooser(intent, null);
                        startActivity(mailer);
                        dialog.cancel();
                    }
                })
                .setCancelable(false);
            switch (id) {
            case WHIZZ_DIALOG_NOT_ACTIVATED:
                alertDialogBuilder.setTitle(R.string.whizz_auth_failure_not_activated_title);
                alertDialogBuilder.setMessage(R.string.whizz_auth_failure_not_activated_message);
                break;
            case WHIZZ_DIALOG_COMING_SOON:
                alertDialogBuilder.setTitle(R.string.whizz_auth_failure_coming_soon_title);
                alertDialogBuilder.setMessage(R.string.whizz_auth_failure_coming_soon_message);
                break;
            default:
                assert(false);
            }
            dialog = alertDialogBuilder.create();
        }
        break;
        default:
            // Any id outside this class's cases, including DIALOG_OK, is built by the base class.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Whizz dialogs are built with fixed text, so nothing is refreshed when they are shown
        // again; every other id is passed to the base class.
        if (isWhizzDialog(id)) {
            /* nothing for now */
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    final boolean isWhizzDialog(int id) {
        // Ids below NUM_DIALOGS belong to the base class and give false here, as do ids at or
        // above NUM_WHIZZ_DIALOGS.
        return WHIZZ_DIALOG_RECOVER_PASSWORD <= id && id < NUM_WHIZZ_DIALOGS;
    }

    /**
     * Has three outcomes. When connected, the whole login view is hidden. When not connected and
     * idle, the view shows the login button. While the HTTP login runs or the connection is still
     * connecting, the view shows the progress indicator instead of the button.
     */
    public void refreshLoginViewState() {
        View loginView = findViewById(R.id.login_view);
        // A null connection counts as not connected, so the login view is shown.
        if (retained.lcConnection != null && retained.lcConnection.isConnected()) {
            loginView.setVisibility(View.GONE);
        } else {
            loginView.setVisibility(View.VISIBLE);
            View loginButton = findViewById(R.id.login_button);
            View loginProgress = findViewById(R.id.login_progress);
            //todo: make a method for querying this
            if (!getWhizzRetained().isAuthenticating
                    && (retained.lcConnection == null || !retained.lcConnection.isConnecting())) {
                loginButton.setVisibility(View.VISIBLE);
                loginProgress.setVisibility(View.GONE);
            } else {
                loginProgress.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
            }
        }
    }
    
    public void login(View view) {
        // WhizzRetained overrides connect to run the HTTP login first; the base connection is
        // opened only after that login succeeds.
        retained.connect();
    }
    
    public void openNotAUserUrl(View view) {
        String urlString = getString(R.string.whizz_not_a_user_url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        startActivity(browserIntent);
    }

    public void openLoupe(View view) {
        // The loupe is toggled on each press. The placement below runs only when the toggle has
        // just turned the loupe on.
        lcView.enableLoupe(!lcView.isLoupeEnabled());
        if (lcView.isLoupeEnabled()) {
            // Keeps the loupe open after the finger lifts, so it stays until this button is
            // pressed again.
            lcView.setLoupeAutoDisableOnTouchRelease(false);
            final int lcViewWidth = lcView.getWidth();
            final int lcViewHeight = lcView.getHeight();
            final PointF loupeDestCenterOffset = lcView.getLoupeDestCenterOffset();
            final PointF loupeDestSize = lcView.getLoupeDestSize();
            // Starts the source at the view's bottom-right corner, then pulls it back by however
            // far the loupe would extend past that corner. Example: width 800, offset x 0 and
            // loupe width 200 give a right edge of 900, so source x becomes 800 - 100 = 700 and
            // the loupe's right edge lands exactly at 800.
            PointF loupeSource = new PointF(lcViewWidth, lcViewHeight);
            // compute the right-bottom spot in the view coordinates, where the loupe will be
            PointF loupeRightBottom = new PointF(loupeSource.x, loupeSource.y);
            loupeRightBottom.x += loupeDestCenterOffset.x + loupeDestSize.x / 2;
            loupeRightBottom.y += loupeDestCenterOffset.y + loupeDestSize.y / 2;
            // we want to shift the source down and right the amount the loupe was shifted beyond
            // the bottom of the view
            loupeSource.x -= (loupeRightBottom.x - lcViewWidth);
            loupeSource.y -= (loupeRightBottom.y - lcViewHeight);
            lcView.setLoupeSource(loupeSource);
        }
    }
    
    /**
     * Called by WhizzRetained when the controller reports a loupe change, so the button icon
     * follows the loupe state even when the loupe is turned off by something other than this
     * button.
     */
    private void onLoupeEnabledOrDisabled(boolean enabled) {
        ImageButton imageButton = findViewById(R.id.loupe_button);
        if (enabled) {
            imageButton.setImageResource(R.drawable.loupe_icon_highlight);
        } else {
            imageButton.setImageResource(R.drawable.loupe_icon);
        }
    }

    /*
     * An AlertDialog.Builder that keeps the buttons in a fixed visual order.
     * A Context must be provided so the button text resources are accessible.
     *
     * The buttons appear in different orders pre and post ICS. This builder
     * records the buttons as left, middle and right, and when the dialog is
     * created it checks the target SDK version and assigns each listener to
     * the button that shows up in the intended position.
     */
    private static class WhizzAlertDialogBuilder extends AlertDialog.Builder {
        /**
         * Kept so that text resource ids can be resolved here, because the base builder never
         * receives the buttons.
         */
        private Context context;

        public WhizzAlertDialogBuilder(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public AlertDialog.Builder setNegativeButton(int textId,
                OnClickListener listener) {
            // Resolves the id to text and routes through the CharSequence overload, so both
            // overloads store into the same slot.
            return setNegativeButton(context.getString(textId), listener);
        }

        @Override
        public AlertDialog.Builder setNegativeButton(CharSequence text,
                OnClickListener listener) {
            // Only records the button. The base builder's setter is never called, so the button
            // reaches the dialog only in create().
            addButtonInfo(ButtonOrder.LEFT, text, listener);
            return this;
        }

        @Override
        public AlertDialog.Builder setNeutralButton(int textId,
                OnClickListener listener) {
            return setNeutralButton(context.getString(textId), listener);
        }

        @Override
        public AlertDialog.Builder setNeutralButton(CharSequence text,
                OnClickListener listener) {
            addButtonInfo(ButtonOrder.MIDDLE, text, listener);
            return this;
        }

        @Override
        public AlertDialog.Builder setPositiveButton(int textId,
                OnClickListener listener) {
            return setPositiveButton(context.getString(textId), listener);
        }

        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text,
                OnClickListener listener) {
            addButtonInfo(ButtonOrder.RIGHT, text, listener);
            return this;
        }

        @Override
        public AlertDialog create() {
            // The base create() builds the dialog without buttons. Each recorded slot is then
            // attached under the role that appears at that position for the app's target SDK.
            AlertDialog alertDialog = super.create();
            // This reads the app's declared target SDK rather than the version the device runs.
            int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            for (ButtonOrder buttonOrder: ButtonOrder.values()) {
                ButtonInfo buttonInfo = buttonInfos[buttonOrder.ordinal()];
                // Empty slots are skipped, so the dialog gets only the buttons that were set.
                if (buttonInfo != null) {
                    alertDialog.setButton(buttonOrder.whichButton(targetSdkVersion),
                            buttonInfo.text, buttonInfo.listener);
                }
            }
            return alertDialog;
        }

        private void addButtonInfo(ButtonOrder buttonOrder, CharSequence text, OnClickListener listener) {
            ButtonInfo buttonInfo = new ButtonInfo();
            buttonInfo.text = text;
            buttonInfo.listener = listener;
            // Setting the same position twice replaces the earlier text and listener.
            buttonInfos[buttonOrder.ordinal()] = buttonInfo;
        }

        /**
         * One slot per ButtonOrder ordinal, so three slots indexed as LEFT 0, MIDDLE 1 and RIGHT
         * 2.
         */
        private ButtonInfo[] buttonInfos = new ButtonInfo[ButtonOrder.size];
        private class ButtonInfo {
            CharSequence text;
            OnClickListener listener;
        }
        enum ButtonOrder {
            LEFT, MIDDLE, RIGHT;

            private static final int size = ButtonOrder.values().length;
            /**
             * Both tables are indexed by ordinal. Before ICS the positive role is shown on the
             * left, and from ICS onward the negative role is shown on the left.
             */
            private static final int[] ordinalToWhichButtonsPreIcs = new int[] {
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE,
            };
            private static final int[] ordinalToWhichButtonsPostIcs = new int[] {
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_POSITIVE,
            };
            int whichButton(int targetSdkVersion) {
                // Example: RIGHT has ordinal 2, which maps to BUTTON_POSITIVE for an ICS or later
                // target and to BUTTON_NEGATIVE for an older one. The listener's which argument is
                // therefore the role and not the position.
                int[] ordinalToWhichButtons = targetSdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                        ordinalToWhichButtonsPreIcs : ordinalToWhichButtonsPostIcs;
                return ordinalToWhichButtons[this.ordinal()];
            }
        };
    }

    /**
     * A fat struct to hold Activity state through its various life cycles.  A handful of state
     * are retained from the base class but these override methods to add some Whizz-specific state.
     */
    static class WhizzRetained extends MainActivity.Retained {
        /**
         * A typed copy of the base activity reference, reset on each setActivity, so that calls
         * into Whizz-only methods need no cast.
         */
        WhizzMainActivity whizzActivity;
        /**
         * True from the start of connect until the HTTP login answers. refreshLoginViewState reads
         * it to show progress instead of the button.
         */
        boolean isAuthenticating;
        private int connectCount;
        /**
         * Set by a 403 response and cleared by a 200. A second 403 in a row shows the
         * recover-password dialog instead of the plain message.
         */
        boolean failedLastLoginAttempt;
        /**
         * Holds the raw response body of the last failed login. It is cleared at the start of each
         * response.
         */
        String whizzLoginStatus;

        /**
         * Private, so only the enclosing activity's createRetained can construct it.
         */
        private WhizzRetained() {
        }

        @Override
        protected void setActivity(MainActivity activity) {
            super.setActivity(activity);
            whizzActivity = (WhizzMainActivity)this.activity;
        }

        @Override
        protected void initialize() {
            super.initialize();
            // Copies the controller's map before editing it, then installs the copy, so the map
            // handed out by the getter is not changed in place.
            Map<String, Integer> customSoftKeyboardTypeMap = new HashMap<String, Integer>(
                    lcController.getSoftKeyboardTypeMap());
            customSoftKeyboardTypeMap.put("NumbersAndPunctuation", InputType.TYPE_CLASS_TEXT);
            lcController.setSoftKeyboardTypeMap(customSoftKeyboardTypeMap);
        }

        @Override
        protected void setView(com.renvaria.View lcView) {
            super.setView(lcView);
            if (lcView != null) {
                // Enlarges the loupe by 1.5 in both directions and scales only the vertical offset
                // by the same factor. For example, 200x200 becomes 300x300 and a y offset of -100
                // becomes -150, while x is unchanged.
                PointF loupeDestSize = lcView.getLoupeDestSize();
                loupeDestSize.x *= 1.5f;
                loupeDestSize.y *= 1.5f;
                lcView.setLoupeDestSize(loupeDestSize);
                PointF loupeDestCenterOffset = lcView.getLoupeDestCenterOffset();
                loupeDestCenterOffset.y *= 1.5;
                lcView.setLoupeDestCenterOffset(loupeDestCenterOffset);
            }
        }

        @Override
        public void onBrokerRegisteredDevice(Broker broker, String uid) {
            super.onBrokerRegisteredDevice(broker, uid);
        }
        
        @Override
        protected void connect() {
            try {
                // The flag is set and the view refreshed before the request is built, so the
                // progress indicator replaces the button while the request is in flight.
                isAuthenticating = true;
                whizzActivity.refreshLoginViewState();
                String username = ((EditText)activity.findViewById(R.id.login_user_edit_text))
                        .getText().toString();
                String password = ((EditText)activity.findViewById(R.id.login_password_edit_text))
                        .getText().toString();
                //todo: strong typing between function for building/using Def?
                AsyncUrlLoader.Def asyncUrlLoaderDef = new AsyncUrlLoader.Def();
                asyncUrlLoaderDef.headers = new HashMap<>();
                asyncUrlLoaderDef.url = new URL("https://api.learning.example/login/renvaria/");
                asyncUrlLoaderDef.httpMethod = "POST";
                Display display = activity.getWindowManager().getDefaultDisplay(); 
                int displayWidth = display.getWidth();
                int displayHeight = display.getHeight();
                // Orders the sides as long by short, so that 800 wide by 1280 high and 1280 by 800
                // are both reported as "1280x800".
                int displaySizeMax = Math.max(displayWidth, displayHeight);
                int displaySizeMin = Math.min(displayWidth, displayHeight);
                TelephonyManager telephonyManager =
                        (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Any radio type other than PHONE_TYPE_NONE is reported as a phone, and everything
                // else as a tablet.
                boolean isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

                Map<String, String> params = new HashMap<String, String>();
                params.put("api_version", "1");
                params.put("signature_version", "1");
                
                params.put("user", username);
                params.put("password", password);
                params.put("lc_device[form]", isPhone ? "phone" : "tablet");
                params.put("lc_device[resolution]",
                        String.format("%dx%d", displaySizeMax, displaySizeMin));
                params.put("lc_device[os]", "android");
                params.put("lc_device[osversion]", android.os.Build.VERSION.RELEASE);
                // Called after every parameter has been put, so the body includes all of them.
                asyncUrlLoaderDef.setBody(params);
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
                String versionString = packageInfo.versionName;
                String manufacturer = android.os.Build.MANUFACTURER;
                String model = android.os.Build.MODEL;
                String regionString = Locale.getDefault().toString();
                // The result has the shape name/version (Android, manufacturer, model; locale),
                // where the locale comes from Locale.toString, such as en_US.
                String userAgent = String.format(
                        "RenvaRia/%s (Android, %s, %s; %s)", versionString, manufacturer, model,
                        regionString);
                asyncUrlLoaderDef.headers.put("User-Agent", userAgent);
                // This listener runs only after the request completes; connect itself returns as
                // soon as execute is called.
                asyncUrlLoaderDef.listener = new AsyncUrlLoader.Listener() {
                    @Override
                    public void onFinished(AsyncUrlLoader asyncUrlLoader,
                            AsyncUrlLoader.Result result) {
                        // Cleared before anything else, so that every refreshLoginViewState after
                        // this point sees the login as finished.
                        isAuthenticating = false;
                        whizzLoginStatus = null;
                        String responseString = result.response;
                        // Success needs both no failure type and exactly 200; any other status,
                        // including other 2xx codes, takes the failure branch.
                        if (result.failureType == null && result.httpStatusCode == 200) {
                            failedLastLoginAttempt = false;
                            // The response body is passed on unchanged as the signon parameter.
                            // The base connect then opens the connection, and its callbacks below
                            // refresh the view.
                            Connection.Def connectionDef = createConnectionDef();
                            connectionDef.customParams = new HashMap<>();
                            connectionDef.customParams.put("signon", responseString);
                            connectionDef.customParams.put("signon_version", "1");
                            connectionDef.customParams.put("signon_signature_version", "1");
                            connect(connectionDef);
                        } else {
                            //todo: parse results and use error code
                            whizzLoginStatus = responseString;
                            // Refreshed here because no connection attempt follows, so the button
                            // must come back now.
                            whizzActivity.refreshLoginViewState();
                            // DIALOG_OK is the generic dialog that takes a title and message.
                            // Cases that leave the title null show a message only.
                            int dialogId = DIALOG_OK;
                            String dialogTitle = null;
                            String dialogMessage = null;
                            // An unknown host is treated as having no network, and the status code
                            // is not consulted in that case.
                            if (result.exception != null
                                    && result.exception instanceof UnknownHostException) {
                                dialogTitle = getString(R.string.whizz_auth_failure_no_connection_title);
                                dialogMessage = getString(R.string.whizz_auth_failure_no_connection_message);
                            } else {
                                switch(result.httpStatusCode) {
                                case 404:
                                    dialogMessage =
                                        getString(R.string.whizz_auth_failure_unavailable_message);
                                    break;
                                case 403:
                                    dialogTitle = getString(R.string.whizz_auth_failure_incorrect_login_title);
                                    // Trace: the first 403 shows the incorrect-login message. The
                                    // flag is then set, so a second 403 in a row switches to
                                    // WHIZZ_DIALOG_RECOVER_PASSWORD. A 200 in between resets the
                                    // sequence.
                                    if (!failedLastLoginAttempt) {
                                        dialogMessage = getString(R.string.whizz_auth_failure_incorrect_login_message);
                                    } else {
                                        dialogId = WHIZZ_DIALOG_RECOVER_PASSWORD;
                                    }
                                    failedLastLoginAttempt = true;
                                    break;
                                case 406:
                                    dialogId = WHIZZ_DIALOG_NOT_ACTIVATED;
                                    break;
                                case 418:
                                    dialogId = WHIZZ_DIALOG_COMING_SOON;
                                    break;
                                default:
                                    dialogMessage =
                                        getString(R.string.whizz_auth_failure_default_message);
                                }
                            }
                            // Whizz dialogs carry their own text, so only their id is passed.
                            // Every other id goes through the title-and-message overload.
                            if (whizzActivity.isWhizzDialog(dialogId)) {
                                whizzActivity.showDialog(dialogId);
                            } else {
                                whizzActivity.showDialog(dialogId, dialogTitle, dialogMessage);
                            }
                        }
                    }
                };
                // The request runs asynchronously, and the result arrives in onFinished above.
                new AsyncUrlLoader(asyncUrlLoaderDef).execute();
                
            } catch (MalformedURLException e) {
            } catch (PackageManager.NameNotFoundException e) {
            }

        }

        /** {@inheritDoc} */
        @Override
        public void onConnectionSucceeded(Connection connection, Map<String, Object> config) {
            super.onConnectionSucceeded(connection, config);
            // Each connection callback lets the base class act first and then refreshes the login
            // view, so the view reflects the state the base class has just updated.
            whizzActivity.refreshLoginViewState();
        }

        /** {@inheritDoc} */
        @Override
        public void onConnectionFailed(Connection connection, ConnectionListener.FailureType failureType,
                Map<String, Object> response) {
            super.onConnectionFailed(connection, failureType, response);
            whizzActivity.refreshLoginViewState();
        }

        /** {@inheritDoc} */
        @Override
        public void onConnectionDisconnected(Connection connection) {
            super.onConnectionDisconnected(connection);
            whizzActivity.refreshLoginViewState();
        }

        @Override
        protected void displayConnectionFailedMessage(String message) {
            // Connection failures reuse the generic DIALOG_OK with a fixed title.
            activity.showDialog(DIALOG_OK,
                    getString(R.string.connection_failed_title), message);
        }

        /** {@inheritDoc} */
        public void onStopped(Controller controller) {
            super.onStopped(controller);
            whizzActivity.refreshLoginViewState();
        }

        /** {@inheritDoc} */
        @Override
        public void onLoupeEnabledOrDisabled(Controller controller, boolean enabled) {
            super.onLoupeEnabledOrDisabled(controller, enabled);
            // Forwards the change to the activity so that the loupe button's icon matches the new
            // state.
            whizzActivity.onLoupeEnabledOrDisabled(enabled);
        }
    }
}
