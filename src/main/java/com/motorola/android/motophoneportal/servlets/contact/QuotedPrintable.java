/*
 * Decodes quoted-printable bytes: =XY hex escapes become one byte, = followed by CR, LF or CRLF is
 * a soft line break and is dropped, and all other bytes pass through unchanged.
 */
package com.motorola.android.motophoneportal.servlets.contact;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Class to decode a Quoted-Printable text
 */
class QuotedPrintable {
  
    static byte[] decode(byte[] data) {
        String input = "";
        
        try {
            // US-ASCII maps each byte to one char, so positions in input line up with positions in
            // data.
            input = new String(data, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            input = new String(data);
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        int i = 0;
        int numChars = input.length();

        while (i < numChars) {
            if (input.charAt(i) != '=') {
                out.write((byte) data[i]);
            } else { // input should have 2 more hexidecimal chars or a line break
                if (i + 1 < numChars
                        && (input.charAt(i + 1) == '\r' || input.charAt(i + 1) == '\n')) {
                    // soft line break: join the lines
                    i++;
                    if (input.charAt(i) == '\r' && i + 1 < numChars && input.charAt(i + 1) == '\n') {
                        i++;
                    }
                } else if (i + 2 < numChars) {
                    // Reads the two hex digits after '='; for =41 this writes (4 << 4) + 1 = 65. A
                    // '=' with fewer than two chars after it is dropped, and the chars after it
                    // are copied as they are.
                    out.write(
                        (Character.digit(input.charAt(++i), 16) << 4)
                            + Character.digit(input.charAt(++i), 16));
                }
            }
            i++;
        }

        return out.toByteArray();
    }
}
