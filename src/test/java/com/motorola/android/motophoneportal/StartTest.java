package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The start as the README runs it: the phone opens the launcher, presses connect, and the server
 * answers the default page and a servlet over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** GETs the path from the running server; returns the status and the body. */
    public static String[] get(String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        con.setReadTimeout(10000);
        int code = con.getResponseCode();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            if (in != null) {
                in.transferTo(bos);
            }
        }
        return new String[] { String.valueOf(code), bos.toString("UTF-8") };
    }

    @Test
    public void startServesDefaultPageAndServlet() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            String[] page = get("/");
            assertEquals("200", page[0]);
            assertTrue(page[1].contains("<h1>Personal Portal</h1>"));

            String[] status = get("/personalportal/status");
            assertEquals("200", status[0]);
            assertTrue(status[1].startsWith("{\"StatusResp\":"));
        } finally {
            phone.stop();
        }
    }
}
