package com.motorola.android.motophoneportal.servlets.contact;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Class that implements the base 64 codec.
 * <pre>
 * 24 bit is the least common multiple of 8 and 6 and so the smallest that can be encoded 
 * into 6 bit characters without losing information.
 * </pre>
 */
class Base64 {
    /** Base64 encoding/decoding table */
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Decodes a byte[] containing containing characters in the Base64 alphabet.
     *
     * @param b byte array to decode
     * @return A byte array containing binary data decoded from the byte array.
     */
    static byte[] decode(byte[] b) {
        byte[] result = null;

        try {
            // The Base64 alphabet is pure ASCII, so US-ASCII gives one char per byte; a non-ASCII
            // byte becomes a replacement char, which the decoder then rejects.
            result = decode(new String(b, "US-ASCII"));
        } catch (UnsupportedEncodingException e) {
            // Fall back to the platform default charset
            result = decode(new String(b));
        }

        return result;
    }

    /**
     * Decodes a CharSequence containing characters in the Base64 alphabet.
     *
     * @param s CharSequence to decode
     * @return A byte array containing binary data decoded from the byte array.
     */
    static byte[] decode(CharSequence s) {
        // This is our buffer
        byte[] out = new byte[3];

        // The length of the input is always longer than the decoded data, so it is a good initial size
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream(s.length());

        // Each state corresponds to one of the four characters of a group
        int state = 1;

        int slen = s.length();
        int i;

        // state 1 to 4 marks which sextet of the current four-char group comes next. For example
        // "TWFu" gives 19, 22, 5, 46, which become the bytes 0x4D, 0x61, 0x6E.
        for (i = 0; i < slen; i++) {
            byte dec;

            char c = s.charAt(i);

            if (Character.isWhitespace(c)) {
                // Skip whitespace anywhere.
                continue;
            }

            // The ASCII code maps the Base64 chars as follows:
            //     upper A..Z, lower a..z, digits 0..9, + and /
            //     = marks the padding; any other char is an error
            if (c >= 'A' && c <= 'Z') {
                dec = (byte) (c - 'A');
            } else if (c >= 'a' && c <= 'z') {
                dec = (byte) (c - 'a' + 26);
            } else if (c >= '0' && c <= '9') {
                dec = (byte) (c - '0' + 52);
            } else if (c == '+') {
                dec = 62;
            } else if (c == '/') {
                dec = 63;
            } else if (c == '=') {
                // Decoding stops at the first '='. i is left pointing at it, so the check after
                // the loop sees i < slen.
                break;
            } else {
                throw new IllegalArgumentException("Illegal BASE64 string1");
            }

            switch (state) {
                case 1:
                    out[0] = (byte) (dec << 2);
                    break;
                case 2:
                    out[0] |= (byte) (dec >>> 4);
                    out[1] = (byte) ((dec & 0xf) << 4);
                    break;
                case 3:
                    out[1] |= (byte) (dec >>> 2);
                    out[2] = (byte) ((dec & 0x3) << 6);
                    break;
                case 4:
                    out[2] |= dec;
                    // Bytes are written only when a whole group of four is complete; a partial
                    // group is handled after the loop.
                    dataStream.write(out, 0, out.length);
                    break;
            }
            if (state < 4) {
                state++;
            } else {
                state = 1;
            }
        }
        // This is reached only through the '=' break. In state 3 two chars were read (12 bits),
        // which gives one byte and needs "==". In state 4 three chars were read (18 bits), which
        // gives two bytes and needs one '='. Padding in state 1 or 2 is rejected.
        if (i < slen) {
            // Stopped at the padding
            switch (state) {
                case 3:
                    dataStream.write(out, 0, 1);
                    if (s.charAt(i) == '=' && i + 1 < slen && s.charAt(i + 1) == '=') {
                        return dataStream.toByteArray();
                    }
                    throw new IllegalArgumentException("Illegal BASE64 string2");
                case 4:
                    dataStream.write(out, 0, 2);
                    if (s.charAt(i) == '=') {
                        return dataStream.toByteArray();
                    }
                    throw new IllegalArgumentException("Illegal BASE64 string3");
                default:
                    throw new IllegalArgumentException("Illegal BASE64 string4");
            }
        }
        // Input without padding must end on a full group of four; one to three leftover chars
        // throw.
        if (state != 1) {
            throw new IllegalArgumentException("Illegal BASE64 string5");
        }
        return dataStream.toByteArray();
    }

    /**
     * Encodes a byte[] containing binary data, into a byte[] containing
     * characters in the Base64 alphabet.
     *
     * @param b A byte array containing binary data
     * @return binary data encoded in a CharSequence using the Base64 alphabet
     */
    static CharSequence encode(byte[] b) {
        int i;
        int ic;

        // Output buffer for one group of four characters
        char[] out = new char[4];

        // Encoding process has three states which correspond to the bytes composing the 24 bit group:
        //  1. First byte
        //  2. Second byte
        //  3. Third byte that completes the group
        int state = 1;

        // Bits of the previous byte not yet encoded
        int lastbits = 0;

        // This will be our encoded string buffer
        StringBuilder data = new StringBuilder();

        for (i = 0, ic = b.length; i < ic; i++) {
            int c;

            // Java bytes are signed.
            // Get the value into an int as an unsigned 8 bit value.
            if (b[i] >= 0) {
                c = b[i];
            } else {
                // This gives the unsigned value, so byte -1 becomes 127 + 128 = 255.
                c = (b[i] & 0x7f) + 128;
            }
            switch (state) {
                case 1:
                    out[0] = BASE64.charAt(c >>> 2);
                    // remember for the next character
                    lastbits = (c & 0x3);
                    break;
                case 2:
                    // The leftover low bits of the previous byte become the top of this sextet.
                    // For "Man": 'M' (77) gives 19 with lastbits 1, then 'a' (97) gives (1<<4)|6 =
                    // 22, then 'n' (110) gives (1<<2)|1 = 5 and 110&63 = 46.
                    out[1] = BASE64.charAt((lastbits << 4) | (c >>> 4));
                    lastbits = (c & 0xf);
                    break;
                case 3:
                    out[2] = BASE64.charAt((lastbits << 2) | (c >>> 6));
                    out[3] = BASE64.charAt(c & 0x3f);
                    data.append(out);
                    break;
            }
            if (state < 3) {
                state++;
            } else {
                state = 1;
            }
        }
        // Here state is one more than the bytes left in the last group. State 2 means one byte,
        // padded "=="; state 3 means two bytes, padded "=". Output length is 4*ceil(n/3), and
        // empty input gives an empty result.
        switch (state) {
            case 1:
                break;
            case 2:
                out[1] = BASE64.charAt(lastbits << 4);
                out[2] = '=';
                out[3] = '=';
                data.append(out);
                break;
            case 3:
                out[2] = BASE64.charAt(lastbits << 2);
                out[3] = '=';
                data.append(out);
                break;
        }
        // This returns the builder itself, not a copy.
        return data;
    }
}
