/*
 * Checks when starting a StandInPhone unpacks the web asset archive into /tmp/motophoneportal/www,
 * using login.html as the marker. The first start unpacks it. A second start with the same stored
 * war_time_stamp does not. A start after that preference is set to another value unpacks it again,
 * and the page is then served over HTTP.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The asset zip is unpacked into the served root, and again when its stamp changes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebContentTest {

    @Test
    public void unpacksOnFirstStartAndWhenTheArchiveChanges() throws Exception {
        File login = new File("/tmp/motophoneportal/www/login.html");
        // Deleted first, so its presence after start can only come from unpacking.
        login.delete();

        StandInPhone phone = new StandInPhone();
        phone.start();
        phone.stop();
        assertTrue(login.exists());

        // Same archive: nothing is unpacked.
        login.delete();
        phone = new StandInPhone();
        phone.start();
        phone.stop();
        assertFalse(login.exists());

        // Another archive time stamp than the stored one: unpacked again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("war_time_stamp", "1").commit();
        phone = new StandInPhone();
        phone.start();
        // The last phone stays running so the unpacked page can be fetched, and it is stopped in
        // finally.
        try {
            assertTrue(login.exists());
            assertEquals(200, Http.get("/login.html").status);
        } finally {
            phone.stop();
        }
    }
}
