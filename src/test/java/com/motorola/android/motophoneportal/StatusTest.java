/*
 * Checks the status servlet at /personalportal/status against a StandInPhone that is started
 * before each test and stopped after it. A plain GET returns one StatusResp JSON snapshot. A GET
 * with s=1 is held open on a raw socket and sends one JSON line per change. The streaming test
 * sends a contacts change notification and then runs a media scan, reading lines after each until
 * one carries an Updates field. A fresh GET at the end shows that updates already streamed are not
 * reported again.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Contacts;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.stubs.StandInFacts;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * Status (/personalportal/status) over HTTP: the snapshot of the phone, and the stream that
 * sends one whenever something changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusTest {

    /**
     * Path of the status servlet; the streaming test adds ?s=1 to the same path.
     */
    static final String URL = "/personalportal/status";

    private final StandInPhone mPhone = new StandInPhone();

    @Before
    public void setUp() throws Exception {
        // Each test gets a running server on StandInPhone.PORT, and tearDown stops it again.
        mPhone.start();
    }

    @After
    public void tearDown() {
        mPhone.stop();
    }

    @Test
    public void snapshotOfBatteryStorageSignalAndService() throws Exception {
        JSONObject status = new JSONObject(Http.get(URL).text()).getJSONObject("StatusResp");
        assertEquals(80, status.getInt("BatteryLevel"));
        assertEquals("Charging", status.getString("BatteryStatus"));
        assertEquals("Mounted", status.getString("ExternalStorage"));
        JSONArray memory = status.getJSONArray("Memory");
        assertEquals("Phone", memory.getJSONObject(0).getString("Type"));
        assertEquals("SD", memory.getJSONObject(1).getString("Type"));
        // The SD Total is compared in whole megabytes, as total bytes divided by 1024*1024 with
        // integer division dropping the remainder; for example, 3,000,000,000 bytes gives 2861.
        assertEquals(StandInFacts.SDCARD.getTotalSpace() / (1024 * 1024),
                memory.getJSONObject(1).getLong("Total"));
        assertEquals(5, status.getInt("SignalLevel"));
        assertEquals("InService", status.getString("ServiceState"));
        // A snapshot with no pending changes carries no Updates key.
        assertFalse(status.has("Updates"));
        // The servlet refuses POST with 400.
        assertEquals(400, Http.post(URL, "c=0").status);
    }

    /** The next status line of the stream that carries updates. */
    static String nextUpdate(BufferedReader in) throws Exception {
        // Skips headers, chunk lines and status lines without Updates; the loop ends only on a
        // match, so if the stream closes, readLine gives null and line.contains throws
        // NullPointerException.
        for (String line = in.readLine(); ; line = in.readLine()) {
            if (line.contains("\"Updates\"")) {
                // The Updates value is taken with get and turned into text, so a single string
                // value such as Contacts comes back bare.
                return new JSONObject(line).getJSONObject("StatusResp").get("Updates").toString();
            }
        }
    }

    @Test
    public void streamSendsChangesOfContactsAndMedia() throws Exception {
        try (Socket s = new Socket("127.0.0.1", StandInPhone.PORT)) {
            // 15 seconds bounds each blocking read, so a missing update fails with a
            // SocketTimeoutException instead of hanging.
            s.setSoTimeout(15000);
            // The request is written by hand so the reply can be read line by line while the
            // connection stays open.
            s.getOutputStream().write(("GET " + URL + "?s=1 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            String line;
            // Skips the headers up to the first JSON line, which is the initial snapshot and so
            // has no Updates.
            do {
                line = in.readLine();
            } while (!line.startsWith("{"));
            assertFalse(line.contains("Updates"));

            // A change notification on the People URI must arrive as a Contacts update.
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Contacts.People.CONTENT_URI, null);
            assertEquals("Contacts", nextUpdate(in));

            // An 8x8 JPEG written under DCIM and then scanned must arrive as a MediaStore update.
            File picture = Pictures.write(new File(StandInFacts.SDCARD, "DCIM/status.jpg"), Pictures.jpeg(8, 8));
            MediaStore.scanFile(RuntimeEnvironment.getApplication().getContentResolver(), picture);
            assertEquals("MediaStore", nextUpdate(in));
        }
        // Each update is told once.
        assertFalse(new JSONObject(Http.get(URL).text()).getJSONObject("StatusResp").has("Updates"));
    }
}
