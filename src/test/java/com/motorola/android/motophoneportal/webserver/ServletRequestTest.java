package com.motorola.android.motophoneportal.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.motorola.android.motophoneportal.Http;
import com.motorola.android.motophoneportal.servletcontainer.HttpRequest;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;
import java.util.UUID;

/** How the servlet container hands a request to a servlet: form fields and the session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServletRequestTest {

    @Test
    public void formFieldsAndServletErrors() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        // The finally block stops the phone even when an assertion fails, so the port is free for
        // the next test.
        try {
            // The empty t field gets a 200 status with the error code in the JSON body, so the
            // test looks for the code in the body.
            Http.Response r = Http.post("/personalportal/bookmarks", "c=0&t=&u=http%3A%2F%2Fexample.org%2F");
            assertEquals(200, r.status);
            assertTrue(r.text(), r.text().contains("\"Code\":" + RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE));

            // A servlet that answers and then throws leaves the connection with that one answer.
            try (Http http = new Http()) {
                byte[] bad = "c=0&t=X&u=y&d=abc".getBytes("UTF-8");
                r = http.send("POST", "/personalportal/bookmarks", bad, "Content-Type: application/x-www-form-urlencoded");
                assertTrue(r.text(), r.text().contains("\"Code\":" + RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE));
                // This second request goes on the same connection, and its 200 shows the
                // connection still serves after the failed request.
                assertEquals(200, http.send("GET", "/personalportal/status", null).status);
            }
        } finally {
            phone.stop();
        }
    }

    @Test
    public void pooledRequestTakesEachTransactionsOwnSession() {
        HttpRequest pooled = new HttpRequest();
        // Two rounds show that the second init replaces the first transaction's session.
        for (int i = 0; i < 2; i++) {
            Session session = new Session(true, UUID.randomUUID(), Uri.parse("/"), new Date(), "/", 30);
            Transaction t = new Transaction();
            t.setUri("/personalportal/status");
            t.setSession(session);
            pooled.init(t);
            // Session spells its getter getID, while the request's session spells it getId.
            assertEquals(session.getID(), pooled.getSession().getId());
        }
    }
}
