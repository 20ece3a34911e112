/*
 * Opens a raw socket to the server that StandInPhone starts, writes the NUL-terminated policy
 * request and reads the whole reply, then checks that it grants port 8080 to every domain.
 */
package com.motorola.android.motophoneportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.android.motophoneportal.stubs.StandInPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A Flash socket policy request on the serving port gets the cross-domain policy. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashPolicyTest {

    @Test
    public void answersThePolicyRequest() throws Exception {
        StandInPhone phone = new StandInPhone();
        phone.start();
        try (Socket s = new Socket("127.0.0.1", StandInPhone.PORT)) {
            s.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            // readAllBytes returns only at end of stream, so this read ends only once the server
            // closes the connection after sending the policy.
            byte[] reply = s.getInputStream().readAllBytes();
            String policy = new String(reply, StandardCharsets.US_ASCII);
            assertTrue(policy.contains("<allow-access-from domain=\"*\" to-ports=\"8080\"/>"));
            // The reply ends in a NUL byte, just as the request did.
            assertEquals(0, reply[reply.length - 1]);
        } finally {
            phone.stop();
        }
    }
}
