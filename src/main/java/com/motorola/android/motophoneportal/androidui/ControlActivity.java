/*
 * Runs a control screen that starts and stops a server through a PPServiceConnection and reacts to
 * that connection's callbacks. onCreate binds the service, wires the play/stop button and reads
 * the USB, WI-FI and ADB enabled flags from the default shared preferences, which a listener keeps
 * current. Both onResume and onServiceConnected run startServerLogic. It refreshes the UI and,
 * when the activity was launched with action "CONNECT", starts the server once an enabled
 * interface has an address; otherwise it shows a dialog leading to Wi-Fi settings. Server state
 * callbacks show or dismiss progress and error dialogs, tracked in mActiveDialog, but only while
 * mUpdateUI is true.
 */
package com.motorola.android.motophoneportal.androidui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.motorola.android.motophoneportal.webserver.Server;

/**
 * Main control panel used to start and stop the server.
 * Additionally, ControlActivity opens the SettingsActivity and HelpActivity
 * screens via the menu.
 */
public class ControlActivity extends Activity implements PPServiceIntfc {

    static final boolean DEBUG = false;
    private static final String TAG = "ControlActivity";

    /**
     * Set in onCreate when the launching intent's action is "CONNECT", and cleared right after the
     * first automatic start in startServerLogic, so a later resume or reconnect does not start the
     * server again.
     */
    boolean mStartOnConnect = false;
    /**
     * True while the button shows "play", so the click listener starts the server; false while it
     * shows "stop", so a click stops it. Only setPlayBtn and setPauseBtn change it.
     */
    boolean mPlayBtn = false;
    SharedPreferences mSettings = null;
    /**
     * True from onResume until onStop. updateUI and onServerStateChange do nothing while it is
     * false, so no views change and no dialogs open while the screen is not shown.
     */
    boolean mUpdateUI = false;

    private static final int DIALOG_CONNECT = 1;
    private static final int DIALOG_ERROR = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;
    /**
     * Id of the dialog that dismissActiveDialog will dismiss; 0 means no dialog is recorded.
     */
    int mActiveDialog = 0;

    /**
     * Cached copies of the enabled preferences, filled in onCreate and refreshed by
     * mSharedPrefListener; the help menu chooses its target from the USB and WI-FI flags.
     */
    boolean mUSBEnabled = false;
    boolean mWIFIEnabled = false;
    boolean mADBEnabled = false;

    PPServiceConnection mPPServiceConnection = new PPServiceConnection();

    /**
     * Dialog buttons post FINISH_ACTIVITY here instead of calling finish() directly, so the
     * activity finishes on a later pass of this handler's looper, after the click callback has
     * returned.
     */
    protected Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UIEvents.FINISH_ACTIVITY: // close this activity
                    ControlActivity.this.finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        // Re-reads all three flags whatever key changed. Each default is a string resource parsed
        // with Boolean.valueOf, so any text other than "true" (ignoring case) gives false.
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Re-read the cached settings when a preference changes.
            mUSBEnabled = mSettings.getBoolean(getResources().getString(R.string.USB_ENABLED_KEY),
                    Boolean.valueOf(getResources().getString(R.string.CONF_USB_ENABLED_DEFAULT)));
            mWIFIEnabled = mSettings.getBoolean(getResources().getString(R.string.WIFI_ENABLED_KEY),
                    Boolean.valueOf(getResources().getString(R.string.CONF_WIFI_ENABLED_DEFAULT)));
            mADBEnabled = mSettings.getBoolean(getResources().getString(R.string.ADB_ENABLED_KEY),
                    Boolean.valueOf(getResources().getString(R.string.CONF_ADB_ENABLED_DEFAULT)));
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control);

        setTitle(getResources().getString(R.string.CONTROL_ACTIVITY_NAME));

        // Binds the service first so that its callbacks can arrive; the initial button state set
        // next asks the connection for serverInterface, and while that is null the button's
        // visibility is left unchanged.
        mPPServiceConnection.connectService(this, this);

        setPlayBtn();

        ImageButton playBtn = (ImageButton) findViewById(R.id.playPauseBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (mPlayBtn) {
                    startServer();
                } else {
                    stopServer();
                }
            }
        });

        Intent intent = getIntent();
        // Only the action "CONNECT" asks for the server to be started automatically once the
        // service and an interface are ready.
        if (intent.getAction().equals("CONNECT")) {
            mStartOnConnect = true;
        }

        // Register a listener for preference changes
        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is kept in a field because SharedPreferences does not hold a strong
        // reference to registered listeners. It is unregistered in onDestroy.
        mSettings.registerOnSharedPreferenceChangeListener(mSharedPrefListener);

        mUSBEnabled = mSettings.getBoolean(getResources().getString(R.string.USB_ENABLED_KEY),
                Boolean.valueOf(getResources().getString(R.string.CONF_USB_ENABLED_DEFAULT)));
        mWIFIEnabled = mSettings.getBoolean(getResources().getString(R.string.WIFI_ENABLED_KEY),
                Boolean.valueOf(getResources().getString(R.string.CONF_WIFI_ENABLED_DEFAULT)));
        mADBEnabled = mSettings.getBoolean(getResources().getString(R.string.ADB_ENABLED_KEY),
                Boolean.valueOf(getResources().getString(R.string.CONF_ADB_ENABLED_DEFAULT)));
    }

    public void onDestroy() {
        super.onDestroy();
        mSettings.unregisterOnSharedPreferenceChangeListener(mSharedPrefListener);

        if (mPPServiceConnection != null) {
            // Unbinds from the service, then lets the connection release what it holds for this
            // activity.
            mPPServiceConnection.disconnectService(this);
            mPPServiceConnection.onCleanup(this);
        }
    }

    public void onStop() {
        super.onStop();
        // Cleared before the dialog is dismissed, so a server state callback arriving later cannot
        // open a new dialog on a stopped screen.
        mUpdateUI = false;
        dismissActiveDialog();
    }

    public void onResume() {
        super.onResume();
        // Set before startServerLogic, whose first step, updateUI, does nothing unless this flag
        // is true.
        mUpdateUI = true;
        startServerLogic();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity's managed-dialog mechanism calls this once per id and reuses the result on
        // later showDialog calls. None of the three dialogs can be cancelled with Back, so the
        // user must press a button.
        AlertDialog alertDialog = null;
        if (id == DIALOG_CONNECT) {

            // Connect dialog. OK opens the Wi-Fi settings screen by explicit component in a new
            // task and leaves this activity open. Cancel finishes this activity through mHandler.
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage(
                            getResources().getString(R.string.DIAL_WIFI_SETTINGS_MESSAGE))
                    .setPositiveButton(
                            getResources().getString(R.string.DIAL_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // start the wireless settings screen
                                    Intent iSetting = new Intent();
                                    iSetting.setAction("android.settings.WIFI_SETTINGS");
                                    iSetting.addCategory("android.intent.category.LAUNCHER");
                                    iSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    iSetting.setClassName("com.android.settings",
                                            "com.android.settings.wifi.WifiSettings");
                                    startActivity(iSetting);
                                }
                            })
                    .setNegativeButton(
                            getResources().getString(R.string.DIAL_CANCEL),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mHandler.sendMessage(mHandler
                                            .obtainMessage(UIEvents.FINISH_ACTIVITY));
                                }
                            }).setCancelable(false).create();

        } else if (id == DIALOG_ERROR) {
            // Error dialog for a failed server start; its only button finishes this activity.
            alertDialog = new AlertDialog.Builder(this).setIcon(R.drawable.attention_icon)
                    .setTitle(
                            getResources().getString(R.string.DIAL_SERVER_ERROR_TITLE))
                    .setMessage(
                            getResources().getString(R.string.DIAL_SERVER_ERROR_MESSAGE))
                    .setPositiveButton(getResources().getString(R.string.DIAL_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mHandler.sendMessage(mHandler
                                            .obtainMessage(UIEvents.FINISH_ACTIVITY));
                                }
                            }).setCancelable(false).create();
        } else if (id == DIALOG_PLEASE_WAIT) {
            // A ProgressDialog fits in the AlertDialog variable because it is a subclass of
            // AlertDialog; the casts reach its own setters.
            alertDialog = new ProgressDialog(this);
            ((ProgressDialog) alertDialog).setMessage(getResources().getString(
                    R.string.DIAL_PLEASE_WAIT));
            ((ProgressDialog) alertDialog).setIndeterminate(true);
            ((ProgressDialog) alertDialog).setCancelable(false);
        }
        // Any id other than the three above returns null.
        return alertDialog;
    }

    /* Creates the menu items */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Item ids 1 (help) and 0 (settings) must match the cases in onOptionsItemSelected. Both
        // items have order 0, so they appear in the order they are added.
        menuItem = menu.add(0, 1, 0, getResources().getString(R.string.HELP));
        menuItem.setIcon(R.drawable.ic_menu_help);

        menuItem = menu.add(0, 0, 0, getResources().getString(R.string.SETTINGS));
        menuItem.setIcon(R.drawable.ic_menu_settings);
        return true;
    }

    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        Resources res = this.getResources();

        switch (item.getItemId()) {

            case 0: // SETTINGS

                // Opens the settings screen; changes made there reach this activity through
                // mSharedPrefListener.
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                handled = true;
                break;

            case 1: // HELP

                // The help target depends on the cached flags. For example, with USB true and
                // WI-FI false, the entry of HELP_LIST_INTENTS at USB_HELP_POS becomes the action
                // of an explicit intent to HelpDetailActivity, which compares that action to pick
                // its page. With both flags false nothing is started, yet the item still counts as
                // handled.
                if (mUSBEnabled && mWIFIEnabled) {
                    // If both USB and WI-FI are enabled, drop user into the
                    // HELP_LIST

                    startActivity(new Intent(getApplicationContext(), HelpActivity.class));

                } else if (mUSBEnabled && !mWIFIEnabled) {
                    // If only USB is enabled (WI-FI is disabled), drop user
                    // into the USB HELP page

                    String[] intents = res.getStringArray(R.array.HELP_LIST_INTENTS);
                    startActivity(new Intent(intents[Integer.valueOf(
                            res.getString(R.string.USB_HELP_POS))], null,
                            getApplicationContext(), HelpDetailActivity.class));

                } else if (!mUSBEnabled && mWIFIEnabled) {
                    // If only WI-FI is enabled (USB is disabled), drop user
                    // into the WI-FI HELP page

                    String[] intents = res.getStringArray(R.array.HELP_LIST_INTENTS);
                    startActivity(new Intent(intents[Integer.valueOf(
                            res.getString(R.string.WIFI_HELP_POS))], null,
                            getApplicationContext(), HelpDetailActivity.class));
                }

                handled = true;
                break;
        }

        return handled;
    }

    void startServerLogic() {
        updateUI();
        // Acts only when the service is bound and the server is not yet running. Preferences are
        // read fresh here, not from the cached fields. An enabled WI-FI or USB interface with an
        // address wins, ADB is checked only when neither qualifies, and with none the connect
        // dialog opens even without "CONNECT". Example: WI-FI has no address but USB has one and
        // is enabled, so the first branch runs; if mStartOnConnect is set, the server starts and
        // the flag is cleared.
        if (mPPServiceConnection.serviceConnected() && !mPPServiceConnection.serverStarted()) {
            // interface types: 0 = ADB, 1 = WI-FI, 2 = USB
            if ((mPPServiceConnection.getAddress(1) != null && mSettings
                    .getBoolean(getResources().getString(R.string.WIFI_ENABLED_KEY), Boolean
                            .valueOf(getResources().getString(
                                    R.string.CONF_WIFI_ENABLED_DEFAULT))))
                    || ((mPPServiceConnection
                            .getAddress(2) != null && mSettings
                            .getBoolean(getResources().getString(R.string.USB_ENABLED_KEY),
                                    Boolean.valueOf(getResources().getString(
                                            R.string.CONF_USB_ENABLED_DEFAULT)))))) {
                if (mStartOnConnect) {
                    mPPServiceConnection.startServer();
                    mStartOnConnect = false;
                }
            } else if (mPPServiceConnection
                    .getAddress(0) != null
                    && mSettings.getBoolean(getResources().getString(R.string.ADB_ENABLED_KEY),
                            Boolean.valueOf(getResources().getString(
                                    R.string.CONF_ADB_ENABLED_DEFAULT)))) {
                if (mStartOnConnect) {
                    mPPServiceConnection.startServer();
                    mStartOnConnect = false;
                }
            } else { // No usb or wifi
                showDialog(DIALOG_CONNECT);
            }
        }
    }

    private void startServer() {
        // Clicks made before the service is bound are ignored.
        if (mPPServiceConnection.serviceConnected()) {
            mPPServiceConnection.startServer();
        }
    }

    private void stopServer() {
        // As in startServer, nothing happens until the service is bound.
        if (mPPServiceConnection.serviceConnected()) {
            mPPServiceConnection.stopServer();
        }
    }

    private void setPlayBtn() {
        ImageButton button = (ImageButton) findViewById(R.id.playPauseBtn);
        TextView text = (TextView) findViewById(R.id.instruction);
        TextView instruction1 = (TextView) findViewById(R.id.CONTROL_INSTRUCTION1);
        TextView accessUrl = (TextView) findViewById(R.id.ACCESS_URL);
        // If the layout lacks the button or instruction text, nothing changes, mPlayBtn included.
        if ((button == null) || (text == null)) {
            return;
        }
        button.setBackgroundResource(R.drawable.play_btn_background);
        text.setText(R.string.CONTROL_PLAY_INSTRUCTION);
        // Marks the button as "play", so the next click starts the server.
        mPlayBtn = true;
        instruction1.setVisibility(View.INVISIBLE);
        accessUrl.setVisibility(View.INVISIBLE);

        String appName = mPPServiceConnection.serverInterface();
        // Over USB the instruction text is replaced and the button hidden. For any other named
        // interface the button is shown; with no interface, its visibility is left as it was.
        if ((appName != null) && (appName.equals("USB"))) {
            text.setText("Connected over USB\n[DRAFT UI]");
            button.setVisibility(View.INVISIBLE);
        } else if (appName != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void setPauseBtn() {
        ImageButton button = (ImageButton) findViewById(R.id.playPauseBtn);
        TextView text = (TextView) findViewById(R.id.instruction);
        TextView instruction1 = (TextView) findViewById(R.id.CONTROL_INSTRUCTION1);
        TextView accessUrl = (TextView) findViewById(R.id.ACCESS_URL);
        if ((button == null) || (text == null)) {
            return;
        }
        button.setBackgroundResource(R.drawable.stop_btn_background);
        text.setText(R.string.CONTROL_PAUSE_INSTRUCTION);
        // Marks the button as "stop", so the next click stops the server; the instruction line and
        // access URL become visible.
        mPlayBtn = false;
        instruction1.setVisibility(View.VISIBLE);
        accessUrl.setVisibility(View.VISIBLE);

        String appName = mPPServiceConnection.serverInterface();
        if ((appName != null) && (appName.equals("USB"))) {
            text.setText("Connected over USB\n[DRAFT UI]");
            button.setVisibility(View.INVISIBLE);
        } else if (appName != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void updateUI() {

        // Service not bound, or server not running, shows play. Server running over USB finishes
        // this screen. Server running on any other interface shows the URL: for example, an empty
        // URL hides the access layout and shows play, while a non-empty one shows the layout and
        // the stop button.
        if (mUpdateUI) {
            if (!mPPServiceConnection.serviceConnected()) {
                setPlayBtn();
            } else {
                // now if the service is connected ... lets change based on the
                // server state.
                if (mPPServiceConnection.serverStarted()) {

                    if (mPPServiceConnection.serverInterface().equals("USB")) {
                        // Served over USB: close this screen.
                        finish();
                    } else {

                        TextView accessUrl = (TextView) findViewById(R.id.ACCESS_URL);
                        String url = mPPServiceConnection.getServerURL();
                        accessUrl.setText(url);

                        LinearLayout accessLayout = (LinearLayout) findViewById(R.id.CONTROL_ACCESS_LLAYOUT);
                        if ((null != url) && (url.length() > 0)) {
                            accessLayout.setVisibility(View.VISIBLE);
                            setPauseBtn();
                        } else {
                            accessLayout.setVisibility(View.INVISIBLE);
                            setPlayBtn();
                        }
                    }

                } else {
                    setPlayBtn();
                }
            }
        }
    }

    /*** PPServiceIntfc CALLBACKS ***/

    public void onServiceConnected() {
        // This is the first point at which the connection can answer serverStarted and getAddress,
        // so the auto-start decision runs here as well as in onResume.
        startServerLogic();
    }

    public void onServiceDisconnected() {
        return;
    }

    public void onServerStateChange(int newServerState) {
        // Now start looking at the state

        if (mUpdateUI) {
            // Three states are mapped to dialogs; any other value is ignored. A failure dismisses
            // the wait dialog before opening the error dialog, so only the error dialog stays
            // recorded in mActiveDialog.
            switch (newServerState) {
                case Server.SERVER_ADDRESS_CHANGING: // starting
                    showDialog(DIALOG_PLEASE_WAIT);
                    mActiveDialog = DIALOG_PLEASE_WAIT;
                    break;

                case Server.SERVER_ADDRESS_CHANGED: // started
                    dismissActiveDialog();
                    break;

                case Server.SERVER_ADDRESS_CHANGE_FAILED: // failed
                    dismissActiveDialog();
                    showDialog(DIALOG_ERROR);
                    mActiveDialog = DIALOG_ERROR;
            }
        }
    }

    public void onNewAddress(UIEvents.InterfaceAddressEvtPkg iPkg) {
        // An interface address changed, so the URL and button state are recomputed.
        updateUI();
    }

    public void onNewFriendlyName(String name) {
    }

    void dismissActiveDialog() {
        // The finally block clears the recorded id even if dismissDialog throws, for example for
        // an id whose dialog was never shown; the exception still propagates to the caller.
        if (mActiveDialog != 0) {
            try {
                dismissDialog(mActiveDialog);
            } finally {
                mActiveDialog = 0;
            }
        }
    }
}
