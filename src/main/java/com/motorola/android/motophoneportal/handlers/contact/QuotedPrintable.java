package com.motorola.android.motophoneportal.handlers.contact;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A class for quoted-printable decoding.
 */
class QuotedPrintable {

    /**
     * decode a byte array using a quoted printable encoding and return a new byte array with the
     * decoded value.
     * @param buf the buffer to decode
     * @return a new byte array with the decoded value
     */
    static byte[] decode(byte[] buf) {
        String toDecode;
        try {
            // US-ASCII turns each byte into exactly one char, so i indexes both toDecode and buf
            // at the same position.
            toDecode = new String(buf, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            toDecode = new String(buf);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int max = toDecode.length();
        for (int i = 0; i < max; i++) {
            char c = toDecode.charAt(i);
            if (c != '=') {
                baos.write((char) buf[i]);
            } else {
                // An '=' with fewer than two characters after it writes nothing.
                if ((i + 2) < max) {
                    if (toDecode.charAt(i + 1) == '\r' && toDecode.charAt(i + 2) == '\n') {
                        // A soft line break joins the two lines and writes nothing.
                        i += 2;
                        continue;
                    }
                    // The two hex digits form one byte, so "=3D" gives 3 * 16 + 13 = 61.
                    int accum = 16 * Character.digit(toDecode.charAt(++i), 16);
                    accum += Character.digit(toDecode.charAt(++i), 16);
                    baos.write((byte) accum);
                }
            }
        }
        return baos.toByteArray();
    }

}
