/*
 * Drives the portal service and the receivers that start it inside Robolectric. The first two
 * tests start a phone, run their scenario and stop the phone in finally, so a failed assertion
 * still shuts the server down. The helpers awaitServing, links and prefs come from
 * PhoneScreensTest. Notifications are read from the shadow NotificationManager. Settings are
 * changed through the preferences of a SettingsActivity opened from the intro menu. The last test
 * sends broadcasts and reads which services they start.
 */
package com.motorola.android.motophoneportal;

import static com.motorola.android.motophoneportal.PhoneScreensTest.awaitServing;
import static com.motorola.android.motophoneportal.PhoneScreensTest.links;
import static com.motorola.android.motophoneportal.PhoneScreensTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.motorola.android.motophoneportal.androidui.IntroActivity;
import com.motorola.android.motophoneportal.androidui.PersonalPortalService;
import com.motorola.android.motophoneportal.androidui.SettingsActivity;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/**
 * The portal service (notification, preference changes), the friendly name through
 * MDNSService, and the receivers that start the service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PortalServiceTest {

    static List<Notification> notifications() {
        // Returns all notifications the shadow manager holds at the moment, so 1 means the service
        // posted exactly one and 0 means it was removed.
        ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        return nm.getAllNotifications();
    }

    @Test
    public void serviceNotifiesWhileServingAndStopsWhenItsLinkIsDisabled() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            // Waits until the server is serving before looking, since the notification is expected
            // only while it serves.
            awaitServing(true);
            List<Notification> shown = notifications();
            assertEquals(1, shown.size());
            assertEquals("Phone Portal is running over ADB", shown.get(0).tickerText.toString());
            // Requires the ongoing flag, so the notification stays for as long as the server runs.
            assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

            // Turning off the serving link in the settings stops the server.
            links(true, true, false);
            // With the third link off the server stops and its notification goes. Turning the link
            // back on below restores both, so the preference both stops and starts the server.
            awaitServing(false);
            assertEquals(0, notifications().size());

            links(true, true, true);
            awaitServing(true);
            assertEquals(1, notifications().size());
        } finally {
            phone.stop();
        }
    }

    @Test
    public void friendlyNameIsAdvertisedAndItsResolvedNameShowsInSettings() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            Activity intro = phone.open(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
            // Menu item 0 of the intro screen starts the settings screen; the intent it started is
            // opened and must be a SettingsActivity.
            shadowOf(intro).clickMenuItem(0);
            PreferenceActivity settings = (PreferenceActivity) phone.open(shadowOf(intro).getNextStartedActivity());
            assertTrue(settings instanceof SettingsActivity);

            ((EditTextPreference) settings.findPreference("preferred_friendly_name")).setText("myphone");
            ((CheckBoxPreference) settings.findPreference("friendly_name_enabled")).setChecked(true);
            // The short turn lets the name change take effect and come back as the resolved name
            // shown in the summary.
            StandInPhone.turn(300);
            assertEquals("myphone", settings.findPreference("resolved_friendly_name").getSummary());
            StandInPhone.saveScreen(settings);

            ((CheckBoxPreference) settings.findPreference("friendly_name_enabled")).setChecked(false);
            StandInPhone.turn(300);
            // Disabling the name clears the resolved summary but leaves the preferred name stored,
            // as prefs() shows.
            assertTrue(TextUtils.isEmpty(settings.findPreference("resolved_friendly_name").getSummary()));
            assertEquals("myphone", prefs().getString("preferred_friendly_name", null));
        } finally {
            phone.stop();
        }
    }

    @Test
    public void bootAndUsbLanUpStartTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes the entry it returns, so each check sees only the service
        // started by the broadcast just sent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        StandInPhone.turn(100);
        assertEquals(PersonalPortalService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent("com.motorola.intent.action.USBLAN_UP"));
        StandInPhone.turn(100);
        assertEquals(PersonalPortalService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent("com.motorola.intent.action.USBLAN_DOWN"));
        StandInPhone.turn(100);
        // The down broadcast starts nothing, so nothing is left to return and the call gives null.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
