/*
 * Writes the login settings into the default SharedPreferences, starts the server through
 * StandInPhone and drives the login form with Http, following the session by its SESSION_ID
 * cookie. The tests check the redirect for anonymous requests, the pages served without a session,
 * a rejected and an accepted login, and that both logout and a new login leave the earlier cookie
 * unable to reach the portal.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.motorola.android.motophoneportal.androidui.SettingsActivity;
import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Form login and logout, with the credentials as SettingsActivity stores them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    static String sessionCookie(Http.Response r) {
        // Takes "SESSION_ID=value" up to the first semicolon; a missing header becomes the string
        // "null" through String.valueOf, which does not match, so the method returns null.
        Matcher m = Pattern.compile("SESSION_ID=[^;]+").matcher(String.valueOf(r.header("Set-Cookie")));
        return m.find() ? m.group() : null;
    }

    @Test
    public void loginGivesTheSessionAndLogoutEndsIt() throws Exception {
        // commit writes synchronously, so the settings are in place before the server starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("login_enabled", true)
                .putString("login_name", "alice")
                .putString("login_password", SettingsActivity.MD5("secret"))
                .commit();
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            // Without a cookie the root redirects (307) to the login page, the login page and
            // md5.min.js are still served, and the servlet path answers 401 instead of
            // redirecting.
            Http.Response anon = Http.get("/");
            assertEquals(307, anon.status);
            assertTrue(anon.header("Location").endsWith("/login.html"));
            assertEquals(200, Http.get("/login.html").status);
            assertEquals(200, Http.get("/md5.min.js").status);
            assertEquals(401, Http.get("/personalportal/status").status);

            // Both the stored password and the posted one go through SettingsActivity.MD5, so the
            // form sends the password in the same form that the settings hold it.
            Http.Response wrong = Http.post("/j_security_check",
                    "j_username=alice&j_password=" + SettingsActivity.MD5("guess"));
            // A wrong password answers 303 to the error page, not 401.
            assertEquals(303, wrong.status);
            assertTrue(wrong.header("Location").endsWith("/loginerror.html"));

            Http.Response ok = Http.post("/j_security_check",
                    "j_username=alice&j_password=" + SettingsActivity.MD5("secret"));
            assertEquals(303, ok.status);
            // Http keeps no cookies, so the session cookie is sent by hand on each later request.
            String cookie = sessionCookie(ok);
            Http.Response page = Http.get("/", "Cookie: " + cookie);
            assertEquals(200, page.status);
            assertTrue(page.text().contains("<h1>Personal Portal</h1>"));

            // Logout is a POST with an empty form, sent as Content-Length 0.
            Http.Response out = Http.post("/logout", "", "Cookie: " + cookie);
            assertEquals(200, out.status);
            // An HTTP date has a two-digit day.
            assertTrue(out.header("Set-Cookie"), out.header("Set-Cookie").contains("expires=Thu, 01 Jan 1970 00:00:00 GMT"));
            // The same cookie is redirected again after logout, so the server no longer holds that
            // session.
            assertEquals(307, Http.get("/", "Cookie: " + cookie).status);
        } finally {
            phone.stop();
        }
    }

    @Test
    public void storedPageIsReachedAfterLoginAndUnknownSessionsAreNot() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("login_enabled", true).commit();
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            // The default credentials: admin / admin.
            String cookie = sessionCookie(Http.get("/index.html"));
            // The pre-login cookie goes with the form, and the 303 then points to /index.html, the
            // page that cookie first asked for.
            Http.Response ok = Http.post("/j_security_check",
                    "j_username=admin&j_password=" + SettingsActivity.MD5("admin"), "Cookie: " + cookie);
            assertEquals(303, ok.status);
            assertTrue(ok.header("Location").endsWith("/index.html"));
            // The login renews the session: the new cookie reaches the page, the pre-login one not.
            assertEquals(200, Http.get("/index.html", "Cookie: " + sessionCookie(ok)).status);
            assertEquals(307, Http.get("/index.html", "Cookie: " + cookie).status);

            String stale = "SESSION_ID=00000000-0000-0000-0000-000000000000";
            // A cookie naming a session this server never issued is redirected just as no cookie
            // is.
            assertEquals(307, Http.get("/index.html", "Cookie: " + stale).status);
        } finally {
            phone.stop();
        }
    }
}
