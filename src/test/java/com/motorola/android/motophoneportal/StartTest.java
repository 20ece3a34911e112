package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start as the README runs it: the phone opens the launcher, presses connect, and the server
 * answers the default page and a servlet over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startServesDefaultPageAndServlet() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            Http.Response page = Http.get("/");
            assertEquals(200, page.status);
            assertTrue(page.text().contains("<h1>Personal Portal</h1>"));

            Http.Response status = Http.get("/personalportal/status");
            assertEquals(200, status.status);
            assertTrue(status.text().startsWith("{\"StatusResp\":"));
        } finally {
            phone.stop();
        }
    }
}
