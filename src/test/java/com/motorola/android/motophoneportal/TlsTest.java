/*
 * Checks that turning on the secure_usb_connection preference switches the server's listener on
 * StandInPhone.PORT to TLS, and that turning it off brings plain HTTP back. The switch happens
 * some time after the preference is committed. For that reason awaitTls and awaitPlain poll the
 * port, pausing with StandInPhone.turn(200) between failed tries, until the new mode answers.
 * awaitTls accepts any certificate, so the test can then check the served certificate's subject
 * and verify its signature against the CA key loaded from the ca_cert.p12 asset.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * With secure USB set, the serving link (ADB, over the USB cable) is served over HTTPS
 * with a certificate for its address, signed by the app's CA; clearing it brings plain HTTP back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TlsTest {

    /** Like curl -k: takes any certificate, so the test can look at it. */
    static final TrustManager[] ANY = { new X509TrustManager() {
        // The empty checks accept every chain without looking at it.
        public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    } };

    /** GETs / over TLS once the listener is a TLS one, and returns the server's certificate. */
    static X509Certificate awaitTls() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No key managers and the default random source; only the trust managers are set, to ANY.
        ctx.init(null, ANY, null);
        // While the listener is still plain, the handshake or the read throws IOException and the
        // loop retries; after more than 100 failures, which is 102 tries, the last exception is
        // thrown.
        for (int tries = 0; ; tries++) {
            try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket("127.0.0.1", StandInPhone.PORT)) {
                s.setSoTimeout(5000);
                s.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1:8080\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // Reads only the first 12 bytes, which hold the status line's version and code,
                // such as HTTP/1.1 200.
                assertEquals("HTTP/1.1 200", new String(s.getInputStream().readNBytes(12), StandardCharsets.ISO_8859_1));
                // The first certificate of the peer chain is the server's own.
                return (X509Certificate) s.getSession().getPeerCertificates()[0];
            } catch (IOException e) {
                if (tries > 100) {
                    throw e;
                }
                StandInPhone.turn(200);
            }
        }
    }

    /**
     * Retries a GET of / in the same way while Http.get throws IOException, and returns its status
     * code.
     */
    static int awaitPlain() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return Http.get("/").status;
            } catch (IOException e) {
                if (tries > 100) {
                    throw e;
                }
                StandInPhone.turn(200);
            }
        }
    }

    @Test
    public void secureSettingRestartsTheListenerInTheNewMode() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            // The test does not wait for the listener to restart after this commit; awaitTls polls
            // until TLS answers.
            prefs.edit().putBoolean("secure_usb_connection", true).commit();
            X509Certificate cert = awaitTls();
            // The subject must name the loopback address the test connected to.
            assertTrue(cert.getSubjectX500Principal().getName().contains("CN=127.0.0.1"));
            KeyStore ca = KeyStore.getInstance("PKCS12");
            ca.load(RuntimeEnvironment.getApplication().getAssets().open("ca_cert.p12"), "portalkeystore".toCharArray());
            // verify throws, and so fails the test, if the certificate was not signed with the key
            // of the named CA entry.
            cert.verify(ca.getCertificate("Motorola SSL CA").getPublicKey());

            prefs.edit().putBoolean("secure_usb_connection", false).commit();
            assertEquals(200, awaitPlain());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the listener running for
            // later tests.
            phone.stop();
        }
    }
}
