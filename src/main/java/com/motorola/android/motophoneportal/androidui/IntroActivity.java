/*
 * Shows the portal's start screen, which reports with icons, panels and texts whether the server
 * is running and over which link. What it shows depends on the USB, Wi-Fi and ADB switches stored
 * in the default shared preferences. onCreate can reject phones from other manufacturers;
 * otherwise it opens the service connection through PPServiceConnection, loads the three switches
 * and registers a listener that keeps them current. updateUI is the one place that rebuilds the
 * screen. It runs on resume, on service connection, on address changes and on preference changes,
 * but only while mUpdateUI is true and the connection exists. Server state callbacks drive a
 * please-wait dialog and an error dialog, tracked in mActiveDialog so onStop can dismiss them.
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
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;

import java.lang.reflect.Field;

public class IntroActivity extends Activity implements PPServiceIntfc {
    static final int ACTIVE_TINTING = 1;
    static final int CLEAR_TINTING = 0;
    static final String CONNECT_ACTION = "CONNECT";
    static final boolean DEBUG = false;
    private static final int DIALOG_ERROR = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;
    private static final int DIALOG_UNSUPPORTED_PHONE = 4;
    static final int DISABLE_TINTING = 2;
    static final int MENU_HELP = 1;
    static final int MENU_SETTINGS = 0;
    private static final String TAG = "IntroActivity";
    static final String VIEW_ACTION = "VIEW";
    /**
     * Id of the dialog last shown by onServerStateChange, or 0 when none; dismissActiveDialog uses
     * it and resets it.
     */
    int mActiveDialog = 0;
    boolean mADBEnabled = false;
    /**
     * Stays null when onCreate rejects the phone, which keeps onDestroy and updateUI away from
     * views and settings that were never set up.
     */
    PPServiceConnection mPPServiceConnection = null;
    SharedPreferences mSettings = null;
    /**
     * Re-reads all three switches on any preference change, whatever the key, then asks for a
     * refresh; the refresh itself is skipped while the activity is stopped.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            IntroActivity.this.mUSBEnabled = IntroActivity.this.mSettings.getBoolean(IntroActivity.this.getResources().getString(R.string.USB_ENABLED_KEY), Boolean.valueOf(IntroActivity.this.getResources().getString(R.string.CONF_USB_ENABLED_DEFAULT)).booleanValue());
            IntroActivity.this.mWIFIEnabled = IntroActivity.this.mSettings.getBoolean(IntroActivity.this.getResources().getString(R.string.WIFI_ENABLED_KEY), Boolean.valueOf(IntroActivity.this.getResources().getString(R.string.CONF_WIFI_ENABLED_DEFAULT)).booleanValue());
            IntroActivity.this.mADBEnabled = IntroActivity.this.mSettings.getBoolean(IntroActivity.this.getResources().getString(R.string.ADB_ENABLED_KEY), Boolean.valueOf(IntroActivity.this.getResources().getString(R.string.CONF_ADB_ENABLED_DEFAULT)).booleanValue());
            IntroActivity.this.updateUI();
        }
    };
    boolean mUSBEnabled = false;
    /**
     * True between onResume and onStop; while it is false, updateUI and onServerStateChange do
     * nothing.
     */
    boolean mUpdateUI = true;
    boolean mWIFIEnabled = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When configured, only phones whose manufacturer matches are supported
        if (Boolean.valueOf(getResources().getString(R.string.CONF_MPO)).booleanValue()) {
            try {
                // Build.MANUFACTURER is read by reflection, and any failure to find or read it is
                // treated like an unsupported phone.
                Field f = Class.forName("android.os.Build").getField("MANUFACTURER");
                // Only the phone's value is upper-cased, and it must contain the resource string
                // exactly as that string is written.
                if (!((String) f.get(null)).toUpperCase().contains(getResources().getString(R.string.MOTOROLA))) {
                    // Returning here skips the layout, the buttons and the service connection, so
                    // the activity shows only the unsupported-phone dialog, whose OK button
                    // finishes it.
                    showDialog(4);
                    return;
                }
            } catch (Exception e) {
                Log.e(TAG, "No MANUFACTURER!");
                showDialog(4);
                return;
            }
        }
        setContentView((int) R.layout.intro);
        setTitle(getResources().getString(R.string.INTRO_ACTIVITY_NAME));
        ((Button) findViewById(R.id.INTRO_WIFI_BTN)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IntroActivity.this.startActivity(new Intent(IntroActivity.CONNECT_ACTION, null, IntroActivity.this.getApplicationContext(), ControlActivity.class));
            }
        });
        ((Button) findViewById(R.id.INTRO_USB_WIFI_BTN)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                IntroActivity.this.startActivity(new Intent(IntroActivity.CONNECT_ACTION, null, IntroActivity.this.getApplicationContext(), ControlActivity.class));
            }
        });
        this.mPPServiceConnection = new PPServiceConnection();
        this.mPPServiceConnection.connectService(this, this);
        this.mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        this.mSettings.registerOnSharedPreferenceChangeListener(this.mSharedPrefListener);
        // Each switch falls back to a default held as a string resource and parsed with
        // Boolean.valueOf, so any text other than a case-insensitive "true" gives false.
        this.mUSBEnabled = this.mSettings.getBoolean(getResources().getString(R.string.USB_ENABLED_KEY), Boolean.valueOf(getResources().getString(R.string.CONF_USB_ENABLED_DEFAULT)).booleanValue());
        this.mWIFIEnabled = this.mSettings.getBoolean(getResources().getString(R.string.WIFI_ENABLED_KEY), Boolean.valueOf(getResources().getString(R.string.CONF_WIFI_ENABLED_DEFAULT)).booleanValue());
        this.mADBEnabled = this.mSettings.getBoolean(getResources().getString(R.string.ADB_ENABLED_KEY), Boolean.valueOf(getResources().getString(R.string.CONF_ADB_ENABLED_DEFAULT)).booleanValue());
    }

    public void onDestroy() {
        super.onDestroy();
        // The null check covers the rejected-phone path, where neither the connection nor
        // mSettings was created. Unregistering first keeps later preference events from refreshing
        // a destroyed screen.
        if (this.mPPServiceConnection != null) {
            this.mSettings.unregisterOnSharedPreferenceChangeListener(this.mSharedPrefListener);
            this.mPPServiceConnection.disconnectService(this);
            this.mPPServiceConnection.onCleanup(this);
        }
    }

    public void onStop() {
        super.onStop();
        // Clearing the flag before dismissing means server events that arrive while stopped open
        // no dialogs; onResume sets it again and redraws.
        this.mUpdateUI = false;
        dismissActiveDialog();
    }

    public void onResume() {
        super.onResume();
        this.mUpdateUI = true;
        updateUI();
    }

    protected Dialog onCreateDialog(int id) {
        // Id 3 is a progress dialog that cannot be cancelled and has no fixed end, shown while the
        // server address changes.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.DIAL_PLEASE_WAIT));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            return progressDialog;
        } else if (id == 2) {
            return new AlertDialog.Builder(this).setIcon((int) R.drawable.attention_icon).setTitle(getResources().getString(R.string.DIAL_SERVER_ERROR_TITLE)).setMessage(getResources().getString(R.string.DIAL_SERVER_ERROR_MESSAGE)).setPositiveButton(getResources().getString(R.string.DIAL_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    IntroActivity.this.finish();
                }
            }).setCancelable(false).create();
        } else if (id == 4) {
            return new AlertDialog.Builder(this).setIcon((int) R.drawable.attention_icon).setTitle(getResources().getString(R.string.DIAL_SERVER_ERROR_TITLE)).setMessage(getResources().getString(R.string.DIAL_UNSUPPORTED_PHONE)).setPositiveButton(getResources().getString(R.string.DIAL_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    IntroActivity.this.finish();
                }
            }).setCancelable(false).create();
        } else {
            return null;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 0 match MENU_HELP and MENU_SETTINGS, which onOptionsItemSelected switches
        // on.
        menu.add(0, 1, 0, getResources().getString(R.string.HELP)).setIcon(R.drawable.ic_menu_help);
        menu.add(0, 0, 0, getResources().getString(R.string.SETTINGS)).setIcon(R.drawable.ic_menu_settings);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean z = true;
        Resources res = getResources();
        switch (item.getItemId()) {
            case MENU_SETTINGS:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                break;
            case MENU_HELP:
                // With both links enabled, help opens the general help list. With one link, it
                // opens that link's detail page directly, using an action taken from
                // HELP_LIST_INTENTS at an index stored as a string resource.
                if (this.mUSBEnabled && this.mWIFIEnabled) {
                    startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                    break;
                } else if (this.mUSBEnabled && !this.mWIFIEnabled) {
                    String[] usbHelpList = res.getStringArray(R.array.HELP_LIST_INTENTS);
                    startActivity(new Intent(usbHelpList[Integer.valueOf(res.getString(R.string.USB_HELP_POS)).intValue()], null, getApplicationContext(), HelpDetailActivity.class));
                    break;
                } else if (!this.mUSBEnabled && this.mWIFIEnabled) {
                    String[] wifiHelpList = res.getStringArray(R.array.HELP_LIST_INTENTS);
                    startActivity(new Intent(wifiHelpList[Integer.valueOf(res.getString(R.string.WIFI_HELP_POS)).intValue()], null, getApplicationContext(), HelpDetailActivity.class));
                    break;
                }
                // With neither USB nor Wi-Fi enabled the help item does nothing, yet the method
                // still reports it as handled.
                break;
            default:
                z = false;
                break;
        }
        return z;
    }

    void updateUI() {
        // Both guards matter: a stopped activity must not touch its views, and a null connection
        // means onCreate rejected the phone and never set the layout.
        if (this.mUpdateUI && this.mPPServiceConnection != null) {
            LinearLayout usb_icon_layout = (LinearLayout) findViewById(R.id.USB_ICON_LLAYOUT);
            LinearLayout wifi_icon_layout = (LinearLayout) findViewById(R.id.WIFI_ICON_LLAYOUT);
            LinearLayout usb_layout = (LinearLayout) findViewById(R.id.INTRO_USB_LLAYOUT);
            LinearLayout wifi_layout = (LinearLayout) findViewById(R.id.INTRO_WIFI_LLAYOUT);
            LinearLayout usb_wifi_layout = (LinearLayout) findViewById(R.id.INTRO_USB_WIFI_LLAYOUT);
            LinearLayout usb_connected_wifi_layout = (LinearLayout) findViewById(R.id.INTRO_USB_CONNECTED_WIFI_LLAYOUT);
            ImageView usb_cable = (ImageView) findViewById(R.id.INTRO_USB_CABLE);
            // These are the View visibility constants: 8 GONE, 4 INVISIBLE, 0 VISIBLE. Everything
            // starts hidden and each branch below shows only its own panel, so no panel from an
            // earlier mode stays visible.
            int usb_icon_layout_visible = 8;
            int wifi_icon_layout_visible = 8;
            int usb_cable_visible = 4;
            int usb_layout_visible = 4;
            int wifi_layout_visible = 4;
            int usb_wifi_layout_visible = 4;
            int usb_connected_wifi_layout_visible = 4;
            // R.array.clear marks "no tint". Any other value names an int array whose items 0 and
            // 1 become the multiply and add colours of a LightingColorFilter.
            int usb_icon_tint = R.array.clear;
            int wifi_icon_tint = R.array.clear;
            boolean serverStarted;
            String intfcName;
            String serverURL;
            Resources res = getResources();
            ImageView icusb = (ImageView) findViewById(R.id.USB_ICON);
            ImageView icwifi = (ImageView) findViewById(R.id.WIFI_ICON);
            // All three values come from the service; if any call throws, the error is logged and
            // the screen is left exactly as it was.
            try {
                serverStarted = this.mPPServiceConnection.serverStarted();
                intfcName = this.mPPServiceConnection.serverInterface();
                serverURL = this.mPPServiceConnection.getServerURL();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                return;
            }
            // Modes are tested in order: both links, USB only, Wi-Fi only, then ADB alone, which
            // reuses the USB panel and texts.
            if (this.mUSBEnabled && this.mWIFIEnabled) {
                TextView tvusbwifi = (TextView) findViewById(R.id.INTRO_USB_WIFI_TEXT_LINE_1);
                Button bvusbwifi = (Button) findViewById(R.id.INTRO_USB_WIFI_BTN);
                usb_icon_layout_visible = 0;
                wifi_icon_layout_visible = 0;
                usb_wifi_layout_visible = 0;
                if (!serverStarted) {
                    tvusbwifi.setText(res.getStringArray(R.array.INTRO_USB_WIFI_NOT_CONNECTED_TEXT)[0]);
                    bvusbwifi.setText(res.getStringArray(R.array.INTRO_USB_WIFI_NOT_CONNECTED_TEXT)[1]);
                    bvusbwifi.setEnabled(true);
                } else if (intfcName != null && intfcName.equals("USB")) {
                    TextView tvusbconnwifi1 = (TextView) findViewById(R.id.INTRO_USB_CONNECTED_WIFI_TEXT_LINE_1);
                    TextView tvusbconnwifi2 = (TextView) findViewById(R.id.INTRO_USB_CONNECTED_WIFI_TEXT_LINE_2);
                    usb_cable_visible = 0;
                    usb_wifi_layout_visible = 4;
                    usb_connected_wifi_layout_visible = 0;
                    tvusbconnwifi1.setText(res.getStringArray(R.array.INTRO_USB_CONNECTED_WIFI_TEXT)[0]);
                    tvusbconnwifi2.setText(serverURL);
                    usb_icon_tint = R.array.green_tint;
                    wifi_icon_tint = R.array.alpha_tint;
                } else if (intfcName != null && intfcName.equals("WI-FI")) {
                    tvusbwifi.setText(res.getStringArray(R.array.INTRO_USB_WIFI_CONNECTED_TEXT)[0]);
                    bvusbwifi.setText(res.getStringArray(R.array.INTRO_USB_WIFI_CONNECTED_TEXT)[1]);
                    bvusbwifi.setEnabled(true);
                    wifi_icon_tint = R.array.green_tint;
                }
            } else if (this.mUSBEnabled && !this.mWIFIEnabled) {
                TextView tvusb1 = (TextView) findViewById(R.id.INTRO_USB_TEXT_LINE_1);
                TextView tvusb2 = (TextView) findViewById(R.id.INTRO_USB_TEXT_LINE_2);
                usb_icon_layout_visible = 0;
                usb_layout_visible = 0;
                usb_cable_visible = 0;
                if (!serverStarted) {
                    tvusb1.setText(res.getStringArray(R.array.INTRO_USB_NOT_CONNECTED_TEXT)[0]);
                    tvusb2.setText(res.getStringArray(R.array.INTRO_USB_NOT_CONNECTED_TEXT)[1]);
                } else {
                    tvusb1.setText(res.getStringArray(R.array.INTRO_USB_CONNECTED_TEXT)[0]);
                    tvusb2.setText(res.getStringArray(R.array.INTRO_USB_CONNECTED_TEXT)[1]);
                    usb_icon_tint = R.array.green_tint;
                }
            } else if (this.mWIFIEnabled && !this.mUSBEnabled) {
                TextView tvwifi = (TextView) findViewById(R.id.INTRO_WIFI_TEXT_LINE_1);
                Button bvwifi = (Button) findViewById(R.id.INTRO_WIFI_BTN);
                wifi_icon_layout_visible = 0;
                wifi_layout_visible = 0;
                if (!serverStarted) {
                    tvwifi.setText(res.getStringArray(R.array.INTRO_WIFI_NOT_CONNECTED_TEXT)[0]);
                    bvwifi.setText(res.getStringArray(R.array.INTRO_WIFI_NOT_CONNECTED_TEXT)[1]);
                } else {
                    tvwifi.setText(res.getStringArray(R.array.INTRO_WIFI_CONNECTED_TEXT)[0]);
                    bvwifi.setText(res.getStringArray(R.array.INTRO_WIFI_CONNECTED_TEXT)[1]);
                    wifi_icon_tint = R.array.green_tint;
                }
            } else if (this.mADBEnabled) {
                TextView tvusb12 = (TextView) findViewById(R.id.INTRO_USB_TEXT_LINE_1);
                TextView tvusb22 = (TextView) findViewById(R.id.INTRO_USB_TEXT_LINE_2);
                usb_icon_layout_visible = 0;
                usb_layout_visible = 0;
                usb_cable_visible = 0;
                if (!serverStarted) {
                    tvusb12.setText(res.getStringArray(R.array.INTRO_USB_NOT_CONNECTED_TEXT)[0]);
                    tvusb22.setText(res.getStringArray(R.array.INTRO_USB_NOT_CONNECTED_TEXT)[1]);
                } else {
                    tvusb12.setText(res.getStringArray(R.array.INTRO_USB_CONNECTED_TEXT)[0]);
                    tvusb22.setText(res.getStringArray(R.array.INTRO_USB_CONNECTED_TEXT)[1]);
                    usb_icon_tint = R.array.green_tint;
                }
            }
            usb_icon_layout.setVisibility(usb_icon_layout_visible);
            wifi_icon_layout.setVisibility(wifi_icon_layout_visible);
            usb_layout.setVisibility(usb_layout_visible);
            wifi_layout.setVisibility(wifi_layout_visible);
            usb_wifi_layout.setVisibility(usb_wifi_layout_visible);
            usb_connected_wifi_layout.setVisibility(usb_connected_wifi_layout_visible);
            usb_cable.setVisibility(usb_cable_visible);
            // Example: a started USB-only server sets usb_icon_tint to green_tint, so the USB icon
            // gets a filter built from that array's items 0 and 1. The Wi-Fi icon is still marked
            // clear, so its filter is removed.
            if (usb_icon_tint != R.array.clear) {
                icusb.setColorFilter(new LightingColorFilter(res.getIntArray(usb_icon_tint)[0], res.getIntArray(usb_icon_tint)[1]));
            } else {
                icusb.clearColorFilter();
            }
            if (wifi_icon_tint != R.array.clear) {
                icwifi.setColorFilter(new LightingColorFilter(res.getIntArray(wifi_icon_tint)[0], res.getIntArray(wifi_icon_tint)[1]));
            } else {
                icwifi.clearColorFilter();
            }
        }
    }

    /**
     * The event is only a trigger; updateUI reads the current interface and URL from the service
     * rather than from the event package.
     */
    public void onNewAddress(UIEvents.InterfaceAddressEvtPkg iaep) {
        updateUI();
    }

    /**
     * The friendly name is ignored on this screen.
     */
    public void onNewFriendlyName(String friendlyName) {
    }

    public void onServerStateChange(int state) {
        // Events received while stopped are dropped, so no dialog opens over a hidden activity;
        // the screen is redrawn on resume instead.
        if (this.mUpdateUI) {
            switch (state) {
                case Server.SERVER_ADDRESS_CHANGING:
                    showDialog(DIALOG_PLEASE_WAIT);
                    this.mActiveDialog = DIALOG_PLEASE_WAIT;
                    return;
                case Server.SERVER_ADDRESS_CHANGED:
                    dismissActiveDialog();
                    return;
                // A failed change first removes the please-wait dialog, then shows the error
                // dialog, whose OK finishes the activity.
                case Server.SERVER_ADDRESS_CHANGE_FAILED:
                    dismissActiveDialog();
                    showDialog(DIALOG_ERROR);
                    this.mActiveDialog = DIALOG_ERROR;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Redraws as soon as the connection reports ready, so the screen reflects the server's current
     * state.
     */
    public void onServiceConnected() {
        updateUI();
    }

    public void onServiceDisconnected() {
    }

    /**
     * Resetting mActiveDialog in finally clears the field even when dismissDialog throws; the
     * exception still propagates to the caller.
     */
    void dismissActiveDialog() {
        if (this.mActiveDialog != 0) {
            try {
                dismissDialog(this.mActiveDialog);
            } finally {
                this.mActiveDialog = 0;
            }
        }
    }
}
