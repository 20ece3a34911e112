/*
 * Converts between bytes and standard Base64 text with '+' and '/' as the last two symbols. The
 * decoder reads characters into 6-bit values and packs every four of them into three bytes. It
 * skips whitespace and stops at the first '=' to check the padding. The encoder works the other
 * way, turning each three input bytes into four characters. A leftover one or two bytes are padded
 * with "==" or "=".
 */
package com.motorola.android.motophoneportal.handlers.contact;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Utility class for Base64 encoding/decoding. Used now for decoding/encoding thumbnails.
 */
class Base64 {

    /**
     * Index order is the symbol value: 'A' is 0, 'a' is 26, '0' is 52, '+' is 62 and '/' is 63.
     */
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * decode. Decode Base64 string to bytes.
     *
     * @param bytes Base64-encoded string.
     *
     * @return Decoded bytes.
     */
    static byte[] decode(byte[] bytes) {
        // The bytes are read as US-ASCII text. If that charset is unsupported, the platform
        // default charset is used instead.
        try {
            return decode(new String(bytes, "US-ASCII"));
        }
        catch (final UnsupportedEncodingException e) {
            return decode(new String(bytes));
        }
    }

    /**
     * decode. Decode Base64 string to bytes.
     *
     * @param encoded Base64-encoded string.
     *
     * @return Decoded bytes.
     */
    static byte[] decode(CharSequence encoded) {
        // pos tracks the slot (1 to 4) of the next 6-bit value within the current quad, and buf
        // collects the three bytes that quad produces.
        int ch;
        byte sixBits;
        byte[] buf = new byte[3];
        int pos = 1;
        final ByteArrayOutputStream bo = new ByteArrayOutputStream(encoded.length());
        int len = encoded.length();
        int i;

        for(i = 0; i < len; i++) {
            ch = encoded.charAt(i);
            if(Character.isWhitespace((char)ch)) {
                continue;
            }

            if(ch >= 'A' && ch <= 'Z') {
                sixBits = (byte)(ch - 'A');
            } else if(ch >= 'a' && ch <= 'z') {
                sixBits = (byte)(ch + 26 - 'a');
            } else if(ch >= '0' && ch <= '9') {
                sixBits = (byte)(ch + 52 - '0');
            } else if(ch == '+') {
                sixBits = 62;
            } else if(ch == '/') {
                sixBits = 63;
            } else if(ch == '=') {
                break;
            } else {
                throw new IllegalArgumentException("Illegal BASE64 string1");
            }

            switch(pos) {
            case 1:
                // For example, "TQ" gives T=19 and Q=16: slot 1 stores 19<<2=76, then slot 2 ORs
                // in 16>>>4=1, so the byte is 77 ('M').
                buf[0] = (byte)(sixBits << 2);
                break;
            case 2:
                buf[0] = (byte)(buf[0] | (sixBits >>> 4));
                buf[1] = (byte)((sixBits & 0xF) << 4);
                break;
            case 3:
                buf[1] = (byte)(buf[1] | (sixBits >>> 2));
                buf[2] = (byte)((sixBits & 0x3) << 6);
                break;
            case 4:
                buf[2] = (byte)(buf[2] | sixBits);
                // Only a complete quad writes bytes, so a partial quad waits for padding handling
                // below.
                bo.write(buf, 0, buf.length);
                break;
            }

            if(pos < 4) {
                pos++;
            } else {
                pos = 1;
            }
        }

        // The loop stopped at '='. At pos 3, two symbols were read, which is one byte, and the
        // text must continue with "=" directly after. At pos 4, three symbols were read, which is
        // two bytes, and one '=' is enough. '=' at pos 1 or 2 is rejected.
        if(i < len) {
            switch(pos) {
            case 3:
                bo.write(buf, 0, 1);
                if(encoded.charAt(i) == '=' && i + 1 < len && encoded.charAt(i + 1) == '=') {
                    return bo.toByteArray();
                } else {
                    throw new IllegalArgumentException("Illegal BASE64 string2");
                }
            case 4:
                bo.write(buf, 0, 2);
                if(encoded.charAt(i) == '=') {
                    return bo.toByteArray();
                }
                throw new IllegalArgumentException("Illegal BASE64 string3");
            }
            throw new IllegalArgumentException("Illegal BASE64 string4");
        } else if(pos == 1) {
            return bo.toByteArray();
        } else {
            throw new IllegalArgumentException("Illegal BASE64 string5");
        }
    }

    /**
     * encode. Encode bytes to Base64 string.
     *
     * @param bytes Bytes to encode.
     *
     * @return Encoded Base64 string.
     */
    static CharSequence encode(byte[] bytes) {
        int inext;
        int bb = 0;
        char[] outchars = new char[4];
        int pos = 1;
        final StringBuilder encoded = new StringBuilder();
        int len = bytes.length;

        for(int i = 0; i < len; i++) {
            // Maps the signed byte to 0..255. For example, -1 becomes 128 + 127 = 255.
            if(bytes[i] >= 0) {
                inext = bytes[i];
            } else {
                inext = 128 + (bytes[i] & 0x7F);
            }

            switch(pos) {
            case 1:
                outchars[0] = BASE64.charAt(inext >>> 2);
                bb = inext & 0x3;
                break;
            case 2:
                outchars[1] = BASE64.charAt((bb << 4) | (inext >>> 4));
                bb = inext & 0xF;
                break;
            case 3:
                outchars[2] = BASE64.charAt((bb << 2) | (inext >>> 6));
                outchars[3] = BASE64.charAt(inext & 0x3F);
                encoded.append(outchars);
                break;
            }

            if(pos < 3) {
                pos++;
            } else {
                pos = 1;
            }
        }

        // pos 2 means one byte is left over, so "M" (77) becomes 'T' (77>>>2=19) and 'Q'
        // (1<<4=16), then "==". pos 3 means two bytes are left over, giving three symbols and one
        // '='.
        switch(pos) {
        case 2:
            outchars[1] = BASE64.charAt(bb << 4);
            outchars[2] = outchars[3] = '=';
            encoded.append(outchars);
            break;
        case 3:
            outchars[2] = BASE64.charAt(bb << 2);
            outchars[3] = '=';
            encoded.append(outchars);
            break;
        }

        return encoded;
    }
}
