/*
 * Builds a settings screen at runtime from resource flags: version, login and TLS options,
 * connection toggles and a friendly name, each section shown only when its configuration string
 * reads true. Rows are keyed preferences, so edits are saved to the default shared preferences. A
 * listener on that store refreshes row summaries, and the password row stores a hex MD5 of what
 * was typed instead of the text. After building the screen the activity connects to a service
 * through PPServiceConnection. Its callbacks fill in interface addresses and the resolved name,
 * and show a wait or error dialog while the server address changes.
 */
package com.motorola.android.motophoneportal.androidui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import java.security.MessageDigest;
import android.text.method.PasswordTransformationMethod;

import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Acts as its own PPServiceIntfc, so the service connection reports back to the callback methods
 * of this activity.
 */
public class SettingsActivity extends PreferenceActivity implements
        PPServiceIntfc {

    static final String TAG = "SettingsActivity";
    static final boolean DEBUG = false;

    /**
     * Default shared preferences: the store the keyed rows are saved to and the one
     * mSharedPrefListener watches.
     */
    SharedPreferences mSettings = null;
    /**
     * Root screen; every section sub-screen is added to it, and all lookups by key go through it.
     */
    PreferenceScreen mPrefScreen = null;
    Resources mRes = null;

    PPServiceConnection mPPServiceConnection = new PPServiceConnection();

    /**
     * Id of the managed dialog now shown, or 0 for none; set right after each showDialog call so
     * dismissActiveDialog knows what to close.
     */
    int mActiveDialog = 0;

    private static final int DIALOG_ERROR = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;
    
    /**
     * Mask shown as the password summary whenever a non-empty password is stored, so neither the
     * typed text nor its stored hash is displayed.
     */
    static final String DISPLAY_PASSWORD = "●●●●●●●●";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefScreen = getPreferenceManager().createPreferenceScreen(this);
        mRes = getResources();
        setPreferenceScreen(mPrefScreen);

        setTitle(mRes.getString(R.string.SETTINGS_TITLE));

        // The init methods run before connectService because onServiceConnected finds rows by key
        // to set their summaries; sections are added in this order, which is also their order on
        // screen.
        initVersion();
        initSecureLogin();
        initConnectionTypes();
        initFriendlyName();

        mPPServiceConnection.connectService(this, this);

        // Registered after the rows exist, since the listener finds rows by key; onDestroy
        // unregisters it.
        mSettings
                .registerOnSharedPreferenceChangeListener(mSharedPrefListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the wait or error dialog when the activity stops and clears mActiveDialog.
        dismissActiveDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSettings
                .unregisterOnSharedPreferenceChangeListener(mSharedPrefListener);
        // Releases the service connection opened in onCreate.
        mPPServiceConnection.disconnectService(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than the two handled here.
        Dialog dialog = null;
        if (id == DIALOG_PLEASE_WAIT) {
            ProgressDialog inputDialog = new ProgressDialog(this);
            inputDialog.setMessage(mRes.getString(R.string.DIAL_PLEASE_WAIT));
            inputDialog.setIndeterminate(true);
            // Not cancelable, so the wait dialog stays up until a server state change dismisses
            // it.
            inputDialog.setCancelable(false);
            dialog = inputDialog;
        }
        else if (id == DIALOG_ERROR) {
            AlertDialog inputDialog = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.attention_icon)
                    .setTitle(mRes.getString(R.string.DIAL_SERVER_ERROR_TITLE))
                    .setMessage(
                            mRes.getString(R.string.DIAL_SERVER_ERROR_MESSAGE))
                    .setPositiveButton(mRes.getString(R.string.DIAL_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The error dialog cannot be cancelled, so its OK button is
                                    // the only way out, and it closes the whole settings screen.
                                    finish();
                                }
                            }).setCancelable(false).create();
            dialog = inputDialog;
        }
        return dialog;
    }

    void initVersion() {
        try {
            // Boolean.valueOf gives true only for the text "true" in any case; any other resource
            // text, such as "yes", leaves the row out.
            boolean show_version = Boolean.valueOf(mRes
                    .getString(R.string.CONF_SHOW_VERSION));
            if (show_version) {
                Preference p = new Preference(this);
                p.setKey(mRes.getString(R.string.VERSION_KEY));
                p.setTitle(mRes.getString(R.string.VERSION_LBL));
                // The summary is the versionName of the package named in resources; a missing
                // package or any other exception is caught below and only logged, and the row is
                // never added.
                p.setSummary(getPackageManager().getPackageInfo(
                        mRes.getString(R.string.PACKAGE_NAME), 0).versionName);
                mPrefScreen.addPreference(p);
            }
        }
        catch (Exception e1) {
            Log.e(TAG, "Version string not found!");
        }
    }

    void initSecureLogin() {
        // The secure-login sub-screen is added whenever this flag is true, and its login and TLS
        // parts each have their own flag; with both off it still appears, empty.
        boolean show_secure_login = Boolean.valueOf(mRes
                .getString(R.string.CONF_SHOW_SECURE_LOGIN));
        if (show_secure_login) {

            PreferenceScreen sls = getPreferenceManager()
                    .createPreferenceScreen(this);

            // These stay null unless the credentials part is built; the dependency step below
            // checks them.
            EditTextPreference loginNameBx = null;
            EditTextPreference loginPasswdBx = null;

            sls.setKey(mRes.getString(R.string.SECURE_LOGIN_CATEGORY));
            sls.setTitle(mRes.getString(R.string.SECURE_LOGIN_CATEGORY));
            sls.setSummary(mRes.getString(R.string.SECURE_LOGIN_CATEGORY_SUM));

            boolean show_login_creds = Boolean.valueOf(mRes
                    .getString(R.string.CONF_SHOW_LOGIN_CREDENTIALS));
            if (show_login_creds) {

                /* Login enabled box */
                CheckBoxPreference le = new CheckBoxPreference(this);
                le.setKey(mRes.getString(R.string.LOGIN_ENABLED_KEY));
                le.setTitle(mRes.getString(R.string.LOGIN_ENABLED_LBL));

                // The checked state comes from the stored value, falling back to the configured
                // default when the key has never been saved.
                le.setChecked(mSettings.getBoolean(
                        mRes.getString(R.string.LOGIN_ENABLED_KEY), Boolean
                                .valueOf(mRes
                                        .getString(R.string.CONF_LOGIN_ENABLED_DEFAULT))));

                le.setDefaultValue(Boolean.valueOf(mRes
                        .getString(R.string.CONF_LOGIN_ENABLED_DEFAULT)));
                sls.addPreference(le);

                /* Username */
                loginNameBx = new EditTextPreference(this);
                loginNameBx.setKey(mRes.getString(R.string.LOGIN_NAME_KEY));
                loginNameBx.setTitle(mRes.getString(R.string.LOGIN_NAME_LBL));

                // The summary shows the stored user name, or the configured default if none is
                // saved.
                loginNameBx.setSummary(mSettings.getString(
                        mRes.getString(R.string.LOGIN_NAME_KEY),
                        mRes.getString(R.string.CONF_LOGIN_NAME_DEFAULT)));

                loginNameBx.setDialogTitle(mRes
                        .getString(R.string.LOGIN_NAME_LBL));
                loginNameBx.setDefaultValue(mRes
                        .getString(R.string.CONF_LOGIN_NAME_DEFAULT));
                sls.addPreference(loginNameBx);

                /* Password */
                loginPasswdBx = new EditTextPreference(this);
                loginPasswdBx.setKey(mRes.getString(R.string.LOGIN_PASSWORD_KEY));
                loginPasswdBx.setTitle(mRes.getString(R.string.LOGIN_PASSWORD_LBL));
                
				String passwd = mSettings.getString(
						mRes.getString(R.string.LOGIN_PASSWORD_KEY),
						mRes.getString(R.string.CONF_LOGIN_PASSWD_DEFAULT));
				// Any non-empty stored value is shown as the mask; an empty one is shown as is, so
				// a blank summary means no password is stored.
				if (passwd.length() != 0)
					passwd = DISPLAY_PASSWORD;
                loginPasswdBx.setSummary(passwd);
                
                loginPasswdBx.setDialogTitle(mRes
                        .getString(R.string.LOGIN_PASSWORD_LBL));
                loginPasswdBx.setDefaultValue(mRes
                        .getString(R.string.CONF_LOGIN_PASSWD_DEFAULT));

                loginPasswdBx.getEditText().setInputType(128);
                loginPasswdBx.getEditText().setRawInputType(128);
                // PasswordTransformationMethod shows typed characters as dots in the edit dialog.
                loginPasswdBx.getEditText().setTransformationMethod(
                        PasswordTransformationMethod.getInstance());

                // Store only the MD5 of the password; returning false keeps
                // the plain value from being persisted
                loginPasswdBx
                        .setOnPreferenceChangeListener(new Preference
                                .OnPreferenceChangeListener() {
                            public boolean onPreferenceChange(
                                    Preference preference, Object newValue) {
                                // The listener writes the hash itself through the preference's
                                // editor; the commit triggers mSharedPrefListener, which resets
                                // the summary to the mask. If hashing throws, nothing is written
                                // and the old stored value stays.
                                String passwd = new String((String) newValue);
                                SharedPreferences.Editor ed = preference.getEditor();
                                try {
                                    // Typing abc, for example, stores the 32-character lowercase
                                    // hex string built by MD5 below, not abc.
                                    String md5passwd = MD5(passwd);
                                    ed.putString(
                                            mRes.getString(R.string.LOGIN_PASSWORD_KEY),
                                            md5passwd);
                                    ed.commit();
                                }
                                catch (Exception e) {
                                    Log.e(TAG,
                                            "Error creating MD5 for passwd: "
                                                    + e.toString());
                                }

                                return false;
                            }

                        });
                sls.addPreference(loginPasswdBx);
            }

            // The TLS part adds a category header and two checkboxes, one per transport, each read
            // from storage with its own configured default.
            boolean show_ssl_config = Boolean.valueOf(mRes
                    .getString(R.string.CONF_SHOW_SSL_CONFIG));
            if (show_ssl_config) {
                PreferenceCategory sc = new PreferenceCategory(this);
                sc.setTitle(mRes.getString(R.string.SECURE_CONNECTION_CATEGORY));
                sls.addPreference(sc);

                CheckBoxPreference sw = new CheckBoxPreference(this);
                sw.setKey(mRes.getString(R.string.SECURE_WIFI_CONNECTION_KEY));
                sw.setTitle(mRes.getString(R.string.SECURE_WIFI_CONNECTION_LBL));

                sw.setChecked(mSettings.getBoolean(
                        mRes.getString(R.string.SECURE_WIFI_CONNECTION_KEY),
                        Boolean.valueOf(mRes
                                .getString(R.string.CONF_WIFI_TLS_ENABLED_DEFAULT))));

                sw.setDefaultValue(Boolean.valueOf(mRes
                        .getString(R.string.CONF_WIFI_TLS_ENABLED_DEFAULT)));
                sls.addPreference(sw);

                CheckBoxPreference su = new CheckBoxPreference(this);
                su.setKey(mRes.getString(R.string.SECURE_USB_CONNECTION_KEY));
                su.setTitle(mRes.getString(R.string.SECURE_USB_CONNECTION_LBL));

                su.setChecked(mSettings.getBoolean(
                        mRes.getString(R.string.SECURE_USB_CONNECTION_KEY),
                        Boolean.valueOf(mRes
                                .getString(R.string.CONF_USB_TLS_ENABLED_DEFAULT))));

                su.setDefaultValue(Boolean.valueOf(mRes
                        .getString(R.string.CONF_USB_TLS_ENABLED_DEFAULT)));
                sls.addPreference(su);
            }

            // The sub-screen is attached before dependencies are set because
            // Preference.setDependency looks up the checkbox key in the attached hierarchy and
            // throws if it is not found there.
            mPrefScreen.addPreference(sls);

            // Both boxes exist only when the credentials part was built, so otherwise this step is
            // skipped; while the login-enabled box is off, the name and password rows are
            // disabled.
            if ((loginNameBx != null) && (loginPasswdBx != null)) {
                loginNameBx.setDependency(mRes
                        .getString(R.string.LOGIN_ENABLED_KEY));

                loginPasswdBx.setDependency(mRes
                        .getString(R.string.LOGIN_ENABLED_KEY));
            }

        }
    }

    void initConnectionTypes() {
        // This flag gates a single sub-screen holding the USB, Wi-Fi and ADB toggles.
        boolean show_ssl_config = Boolean.valueOf(mRes
                .getString(R.string.CONF_SHOW_CONNECTION_TYPES));
        if (show_ssl_config) {
            PreferenceScreen sls = getPreferenceManager()
                    .createPreferenceScreen(this);

            sls.setKey(mRes.getString(R.string.CONNECTION_CATEGORY));
            sls.setTitle(mRes.getString(R.string.CONNECTION_CATEGORY));

            CheckBoxPreference USBBox = new CheckBoxPreference(this);
            USBBox.setKey(mRes.getString(R.string.USB_ENABLED_KEY));
            USBBox.setTitle(mRes.getString(R.string.USB_ENABLED_LBL));
            // Each toggle starts with the generic summary; onServiceConnected replaces it with the
            // interface address when the service has one.
            USBBox.setSummary(mRes.getString(R.string.ENABLE_CONNECTION_SUM));
            USBBox.setChecked(mSettings.getBoolean(
                    mRes.getString(R.string.USB_ENABLED_KEY),
                    Boolean.valueOf(mRes
                            .getString(R.string.CONF_USB_ENABLED_DEFAULT))));
            USBBox.setDefaultValue(Boolean.valueOf(mRes
                    .getString(R.string.CONF_USB_ENABLED_DEFAULT)));
            sls.addPreference(USBBox);

            CheckBoxPreference WIFIBox = new CheckBoxPreference(this);
            WIFIBox.setKey(mRes.getString(R.string.WIFI_ENABLED_KEY));
            WIFIBox.setTitle(mRes.getString(R.string.WIFI_ENABLED_LBL));
            WIFIBox.setSummary(mRes.getString(R.string.ENABLE_CONNECTION_SUM));
            WIFIBox.setChecked(mSettings.getBoolean(
                    mRes.getString(R.string.WIFI_ENABLED_KEY),
                    Boolean.valueOf(mRes
                            .getString(R.string.CONF_WIFI_ENABLED_DEFAULT))));
            WIFIBox.setDefaultValue(Boolean.valueOf(mRes
                    .getString(R.string.CONF_WIFI_ENABLED_DEFAULT)));
            sls.addPreference(WIFIBox);

            CheckBoxPreference ADBBox = new CheckBoxPreference(this);
            ADBBox.setKey(mRes.getString(R.string.ADB_ENABLED_KEY));
            ADBBox.setTitle(mRes.getString(R.string.ADB_ENABLED_LBL));
            ADBBox.setSummary(mRes.getString(R.string.ENABLE_CONNECTION_SUM));
            ADBBox.setChecked(mSettings.getBoolean(
                    mRes.getString(R.string.ADB_ENABLED_KEY),
                    Boolean.valueOf(mRes
                            .getString(R.string.CONF_ADB_ENABLED_DEFAULT))));
            ADBBox.setDefaultValue(Boolean.valueOf(mRes
                    .getString(R.string.CONF_ADB_ENABLED_DEFAULT)));
            sls.addPreference(ADBBox);

            mPrefScreen.addPreference(sls);
        }
    }

    void initFriendlyName() {
        boolean show_friendly_name = Boolean.valueOf(mRes
                .getString(R.string.CONF_SHOW_FRIENDLY_NAME));
        if (show_friendly_name) {

            PreferenceScreen sls = getPreferenceManager()
                    .createPreferenceScreen(this);

            sls.setKey(mRes.getString(R.string.FRIENDLY_NAME_CATEGORY));
            sls.setTitle(mRes.getString(R.string.FRIENDLY_NAME_CATEGORY));
            sls.setSummary(mRes.getString(R.string.FRIENDLY_NAME_CATEGORY_SUM));

            /* Friendly name enabled box */
            CheckBoxPreference fne = new CheckBoxPreference(this);
            fne.setKey(mRes.getString(R.string.ENABLE_FRIENDLY_NAME_KEY));
            fne.setTitle(mRes.getString(R.string.ENABLE_FRIENDLY_NAME_LBL));

            fne.setChecked(mSettings.getBoolean(
                    mRes.getString(R.string.ENABLE_FRIENDLY_NAME_KEY), Boolean
                            .valueOf(mRes.getString(R.string.CONF_MDNS_ENABLED_DEFAULT))));

            fne.setDefaultValue(Boolean.valueOf(mRes
                    .getString(R.string.CONF_MDNS_ENABLED_DEFAULT)));
            sls.addPreference(fne);

            /* Preferred friendly name */
            EditTextPreference fnn = new EditTextPreference(this);
            fnn.setKey(mRes.getString(R.string.PREFERRED_FRIENDLY_NAME_KEY));
            fnn.setTitle(mRes.getString(R.string.PREFERRED_FRIENDLY_NAME_LBL));

            // Summary shows the stored preferred name or the configured default;
            // mSharedPrefListener refreshes it after edits.
            fnn.setSummary(mSettings.getString(mRes.getString(R.string.PREFERRED_FRIENDLY_NAME_KEY),
                    mRes.getString(R.string.CONF_MDNS_NAME_DEFAULT)));

            fnn.setDialogTitle(mRes.getString(R.string.PREFERRED_FRIENDLY_NAME_LBL));
            fnn.setDefaultValue(mRes.getString(R.string.CONF_MDNS_NAME_DEFAULT));
            sls.addPreference(fnn);

            // Display-only row for the name the service resolved; onServiceConnected and
            // onNewFriendlyName fill its summary, and mSharedPrefListener blanks it when the
            // feature is turned off.
            Preference p = new Preference(this);
            p.setKey(mRes.getString(R.string.RESOLVED_FRIENDLY_NAME_KEY));
            p.setTitle(mRes.getString(R.string.RESOLVED_FRIENDLY_NAME_LBL));

            // Rejecting every change keeps anything from being saved under this key.
            p.setOnPreferenceChangeListener(new Preference
                    .OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object newVal) {
                    return false;
                }
            });

            sls.addPreference(p);

            mPrefScreen.addPreference(sls);

            // Set after the sub-screen is attached, as in initSecureLogin; turning the enable box
            // off disables both the preferred and resolved name rows.
            fnn.setDependency(mRes
                    .getString(R.string.ENABLE_FRIENDLY_NAME_KEY));

            p.setDependency(mRes.getString(R.string.ENABLE_FRIENDLY_NAME_KEY));

        }
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first, so the 16 digest bytes
     * give 32 characters; an empty array gives an empty string.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < data.length; i++) {
            // The mask after the unsigned shift drops the sign-extension bits, so a byte of -1
            // (0xFF) still yields 15, written as 'f'.
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            // The loop body runs exactly twice: once for the high nibble, then again after
            // halfbyte is reloaded with the low nibble. For 0x3C, 3 gives '3' and 12 gives 'a' + 2
            // = 'c', making "3c".
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char)('0' + halfbyte));
                else
                    buf.append((char)('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String MD5(String text) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {

        MessageDigest md;
        // Throws NoSuchAlgorithmException if MD5 is unavailable; the password listener catches it
        // and writes nothing.
        md = MessageDigest.getInstance("MD5");
        // Text is encoded as ISO-8859-1, one byte per character; characters outside that set are
        // replaced by the charset's replacement byte before hashing.
        md.update(text.getBytes("iso-8859-1"));
        byte[] md5hash = md.digest();
        return convertToHex(md5hash);
    }

    /**
     * Keeps visible summaries in step with stored values; it fires after any write to the default
     * preferences, including the hash the password listener commits.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(
                        SharedPreferences prefs, String key) {

                    if (key
                            .equals(mRes.getString(R.string.ENABLE_FRIENDLY_NAME_KEY))) {
                        // Once the friendly-name box is off, the resolved name is blanked; turning
                        // it back on leaves the summary empty until a name arrives through
                        // onNewFriendlyName or onServiceConnected.
                        if (!prefs.getBoolean(key, Boolean.valueOf(
                                mRes.getString(R.string.CONF_MDNS_ENABLED_DEFAULT)))) {
                            /* Erase the resolved name */
                            mPrefScreen.findPreference(
                                    mRes.getString(R.string.RESOLVED_FRIENDLY_NAME_KEY))
                                    .setSummary("");
                        }
                    }

                    // The branches below match at most one key each; checkbox keys fall through,
                    // since their rows need no summary update here.
                    if (key
                            .equals(mRes.getString(R.string.PREFERRED_FRIENDLY_NAME_KEY))) {
                        EditTextPreference p = (EditTextPreference) mPrefScreen
                                .findPreference(key);
                        p
                                .setSummary(prefs
                                        .getString(key, mRes
                                                .getString(R.string.CONF_MDNS_NAME_DEFAULT)));
                    }
                    else if (key.equals(mRes.getString(R.string.LOGIN_NAME_KEY))) {
                        EditTextPreference p = (EditTextPreference) mPrefScreen
                                .findPreference(key);
                        p
                                .setSummary(prefs
                                        .getString(key, mRes
                                                .getString(R.string.CONF_LOGIN_NAME_DEFAULT)));
                    }
                    else if (key.equals(mRes.getString(R.string.LOGIN_PASSWORD_KEY))) {
                        EditTextPreference p = (EditTextPreference) mPrefScreen
                                .findPreference(key);
						
						// The stored value is a hash, so the mask is shown instead of reading it
						// back.
						p.setSummary(DISPLAY_PASSWORD);
						
                    }

                }
            };

    /**
     * Closes the tracked dialog, if any; the finally block resets the id to 0 even when
     * dismissDialog throws, and the exception still reaches the caller.
     */
    void dismissActiveDialog() {
        if (mActiveDialog != 0) {
            try {
                dismissDialog(mActiveDialog);
            }
            finally {
                mActiveDialog = 0;
            }
        }

    }

    /**
     * Addresses are read only in onServiceConnected, so address events received later do not
     * change the rows here.
     */
    public void onNewAddress(
            UIEvents.InterfaceAddressEvtPkg addrPkg) {
        // No-op here
    }

    /**
     * The wait dialog covers an address change, success just closes it, and failure swaps it for
     * the error dialog whose OK ends the activity; other states are ignored.
     */
    public void onServerStateChange(int grp_state) {
        switch (grp_state) {
        case Server.SERVER_ADDRESS_CHANGING:
            showDialog(DIALOG_PLEASE_WAIT);
            // Recorded after showing so that onStop or the next state change can dismiss it.
            mActiveDialog = DIALOG_PLEASE_WAIT;
            break;
        case Server.SERVER_ADDRESS_CHANGED:
            dismissActiveDialog();
            break;
        case Server.SERVER_ADDRESS_CHANGE_FAILED:
            // The wait dialog is closed first, so mActiveDialog then names only the error dialog.
            dismissActiveDialog();
            showDialog(DIALOG_ERROR);
            mActiveDialog = DIALOG_ERROR;
            break;
        default:
            break;
        }
    }

    public void onNewFriendlyName(String friendlyName) {
        Preference p = mPrefScreen
                .findPreference(mRes.getString(R.string.RESOLVED_FRIENDLY_NAME_KEY));

        // The null check covers configurations where the friendly-name section is not built.
        if (p != null) {
            p.setSummary(friendlyName);
        }
    }

    public void onServiceConnected() {
        // Show the address of each interface, then the resolved friendly name
        String addr = mPPServiceConnection.getAddress(2);
        CheckBoxPreference USBBox = (CheckBoxPreference) mPrefScreen
                .findPreference(mRes.getString(R.string.USB_ENABLED_KEY));

        if (USBBox != null) {
            if (addr != null) {
                USBBox.setSummary(mRes
                        .getString(R.string.SETTINGS_AVAILABLE_AT)
                        + " " + addr);
            }
            else {
                USBBox.setSummary(mRes
                        .getString(R.string.ENABLE_CONNECTION_SUM));
            }
        }

        addr = mPPServiceConnection.getAddress(1);
        CheckBoxPreference WiFiBox = (CheckBoxPreference) mPrefScreen
                .findPreference(mRes.getString(R.string.WIFI_ENABLED_KEY));
        if (WiFiBox != null) {
            if (addr != null) {
                WiFiBox.setSummary(mRes
                        .getString(R.string.SETTINGS_AVAILABLE_AT)
                        + " " + addr);
            }
            else {
                WiFiBox.setSummary(mRes
                        .getString(R.string.ENABLE_CONNECTION_SUM));
            }
        }

        addr = mPPServiceConnection.getAddress(0);
        CheckBoxPreference ADBBox = (CheckBoxPreference) mPrefScreen
                .findPreference(mRes.getString(R.string.ADB_ENABLED_KEY));
        if (ADBBox != null) {
            if (addr != null) {
                ADBBox.setSummary(mRes
                        .getString(R.string.SETTINGS_AVAILABLE_AT)
                        + " " + addr);
            }
            else {
                ADBBox.setSummary(mRes
                        .getString(R.string.ENABLE_CONNECTION_SUM));
            }
        }

        // Sets the resolved-name row from the service's current value, when that row exists.
        Preference friendlyName = mPrefScreen
                .findPreference(mRes.getString(R.string.RESOLVED_FRIENDLY_NAME_KEY));

        if (friendlyName != null) {
            friendlyName.setSummary(mPPServiceConnection.getResolvedFriendlyName());
        }

    }

    /**
     * Nothing is reset on disconnect, so summaries keep their last values.
     */
    public void onServiceDisconnected() {

    }

}
