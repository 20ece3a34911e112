/*
 * Boots the StandInPhone and opens the intro, control, settings and help screens through it,
 * pressing buttons and menu items as a user would. Tests flip the usb, wifi and adb link
 * preferences to make the screens react. Server reachability is probed by opening a loopback
 * socket, and awaitServing turns the looper until the probe gives the wanted answer. Menu and list
 * clicks go through Robolectric shadows, and the intent each click starts is then opened by the
 * phone.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.android.motophoneportal.androidui.ControlActivity;
import com.motorola.android.motophoneportal.androidui.HelpActivity;
import com.motorola.android.motophoneportal.androidui.HelpDetailActivity;
import com.motorola.android.motophoneportal.androidui.IntroActivity;
import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.androidui.SettingsActivity;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.Socket;

/**
 * The phone's screens, opened and pressed as a user would on the stand-in phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneScreensTest {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void links(boolean usb, boolean wifi, boolean adb) throws Exception {
        // commit writes synchronously, and the 200 ms turn lets preference listeners update the
        // screens.
        prefs().edit().putBoolean("usb_enabled", usb).putBoolean("wifi_enabled", wifi)
                .putBoolean("adb_enabled", adb).commit();
        StandInPhone.turn(200);
    }

    static boolean serving() {
        // A successful connect means the server is listening; the socket is closed at once.
        try (Socket s = new Socket("127.0.0.1", StandInPhone.PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Turns the looper until the server does or does not take connections. */
    static void awaitServing(boolean want) throws Exception {
        // Gives up after 20 seconds: the assert then fails with the wanted state in its message.
        long end = System.currentTimeMillis() + 20000;
        while (serving() != want) {
            assertTrue("serving should be " + want, System.currentTimeMillis() < end);
            StandInPhone.turn(100);
        }
        // Turns 300 ms more after the state changes, so that updates posted to the screens run.
        StandInPhone.turn(300);
    }

    static boolean shown(Activity a, int id) {
        // Throws NullPointerException if the id is not in the activity's layout.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Activity openIntro(StandInPhone phone) throws Exception {
        return phone.open(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void introShowsThePanelOfTheEnabledLinksAndTintsTheServingOne() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.boot();
        try {
            Activity intro = openIntro(phone);
            // With the default settings, USB and Wi-Fi share one panel, and the USB icon is not
            // tinted.
            assertTrue(shown(intro, R.id.INTRO_USB_WIFI_LLAYOUT));
            assertNull(((ImageView) intro.findViewById(R.id.USB_ICON)).getColorFilter());
            assertTrue(shown(intro, R.id.USB_ICON_LLAYOUT) && shown(intro, R.id.WIFI_ICON_LLAYOUT));
            assertEquals("Connect over Wi-Fi",
                    ((TextView) intro.findViewById(R.id.INTRO_USB_WIFI_BTN)).getText().toString());

            // With USB and ADB on, the USB panel and cable are shown and every Wi-Fi part is
            // hidden.
            links(true, false, true);
            assertTrue(shown(intro, R.id.INTRO_USB_LLAYOUT) && shown(intro, R.id.INTRO_USB_CABLE));
            assertFalse(shown(intro, R.id.INTRO_USB_WIFI_LLAYOUT) || shown(intro, R.id.WIFI_ICON_LLAYOUT));

            links(false, true, true);
            assertTrue(shown(intro, R.id.INTRO_WIFI_LLAYOUT) && shown(intro, R.id.WIFI_ICON_LLAYOUT));
            assertFalse(shown(intro, R.id.INTRO_USB_LLAYOUT) || shown(intro, R.id.USB_ICON_LLAYOUT));

            // ADB alone reuses the USB panel; once serving, its icon is tinted green.
            links(false, false, true);
            assertTrue(shown(intro, R.id.INTRO_USB_LLAYOUT));
            // connect returns the intent the intro starts, which opens ControlActivity.
            Activity control = phone.open(phone.connect(intro));
            assertTrue(control instanceof ControlActivity);
            awaitServing(true);
            assertTrue(((ImageView) intro.findViewById(R.id.USB_ICON)).getColorFilter() instanceof LightingColorFilter);
            assertEquals("Connected over USB.",
                    ((TextView) intro.findViewById(R.id.INTRO_USB_TEXT_LINE_1)).getText().toString());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void controlStartsAndStopsTheServerAndShowsTheUrl() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.boot();
        try {
            Activity control = phone.open(phone.connect(openIntro(phone)));
            awaitServing(true);
            // The URL shown is the loopback address with port 8080.
            assertEquals("http://127.0.0.1:8080",
                    ((TextView) control.findViewById(R.id.ACCESS_URL)).getText().toString());
            assertTrue(shown(control, R.id.CONTROL_ACCESS_LLAYOUT));
            StandInPhone.saveScreen(control);

            // The play/pause button toggles the server: the first press stops it, hides the URL
            // and shows the play instruction, and the second press starts it again.
            control.findViewById(R.id.playPauseBtn).performClick();
            awaitServing(false);
            assertFalse(shown(control, R.id.ACCESS_URL));
            assertEquals(control.getString(R.string.CONTROL_PLAY_INSTRUCTION),
                    ((TextView) control.findViewById(R.id.instruction)).getText().toString());

            control.findViewById(R.id.playPauseBtn).performClick();
            awaitServing(true);
            assertTrue(shown(control, R.id.ACCESS_URL));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void controlAsksToConnectWhenNoEnabledLinkHasAnAddress() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.boot();
        try {
            // Wi-Fi and USB have no address here, and ADB is off.
            links(true, true, false);
            phone.open(phone.connect(openIntro(phone)));
            // The latest dialog asks the user to open the Wi-Fi settings, and the server never
            // starts.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.DIAL_WIFI_SETTINGS_MESSAGE),
                    shadowOf(dialog).getMessage().toString());
            assertFalse(serving());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void settingsFromTheMenuShowTheLinksAndStoreThePasswordAsMd5() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.boot();
        try {
            Activity intro = openIntro(phone);
            // Menu item 0 starts the settings screen, which the phone then opens.
            shadowOf(intro).clickMenuItem(0);
            PreferenceActivity settings = (PreferenceActivity) phone.open(shadowOf(intro).getNextStartedActivity());
            assertTrue(settings instanceof SettingsActivity);

            // Both summaries and the checkbox state are read from the phone and the defaults.
            assertEquals("1.0", settings.findPreference("version").getSummary());
            assertEquals("Available at 127.0.0.1", settings.findPreference("adb_enabled").getSummary());
            assertTrue(((CheckBoxPreference) settings.findPreference("wifi_enabled")).isChecked());

            // The user types a password and presses OK.
            EditTextPreference password = (EditTextPreference) settings.findPreference("login_password");
            password.getEditText().setText("secret");
            // onDialogClosed is protected, so reflection calls it as pressing OK would; the stored
            // value is then the 32-hex-digit digest asserted below, not the typed text.
            ReflectionHelpers.callInstanceMethod(password, "onDialogClosed",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
            assertEquals("5eb65d433a752f20d1da4eb86c784c8a", prefs().getString("login_password", null));
            assertEquals("●●●●●●●●", password.getSummary());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void helpFromTheMenuListsTheLinksAndShowsTheNotConnectedText() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.boot();
        try {
            Activity intro = openIntro(phone);
            // Menu item 1 opens the help list, which has two entries while both links are enabled;
            // clicking position 1 opens the Wi-Fi page.
            shadowOf(intro).clickMenuItem(1);
            HelpActivity help = (HelpActivity) phone.open(shadowOf(intro).getNextStartedActivity());
            ListView list = help.getListView();
            assertEquals(2, list.getCount());

            list.performItemClick(list.getChildAt(1), 1, 1);
            Activity wifi = phone.open(shadowOf(help).getNextStartedActivity());
            assertTrue(wifi instanceof HelpDetailActivity);
            // With no Wi-Fi address, the page shows the not-connected text in place of a URL.
            assertEquals(wifi.getString(R.string.HELP_CONNECTING_WIFI_NOT_CONNECTED),
                    ((TextView) wifi.findViewById(R.id.HELP_CONNECTING_WIFI_URL)).getText().toString());

            // With USB alone, the menu opens the USB page directly.
            links(true, false, true);
            shadowOf(intro).clickMenuItem(1);
            Intent usb = shadowOf(intro).getNextStartedActivity();
            // The intent is matched by its action string, not by its class.
            assertEquals("com.motorola.PersonalPortal.intent.action.HELP_USB", usb.getAction());
            Activity usbHelp = phone.open(usb);
            assertEquals(usbHelp.getString(R.string.HELP_CONNECTING_USB_NOT_CONNECTED),
                    ((TextView) usbHelp.findViewById(R.id.HELP_CONNECTING_USB_URL)).getText().toString());
        } finally {
            phone.stop();
        }
    }
}
