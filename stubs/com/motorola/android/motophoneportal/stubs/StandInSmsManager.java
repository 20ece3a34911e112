package com.motorola.android.motophoneportal.stubs;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * The stand-in phone's SMS stack (stubs/: not the product). Robolectric's shadow records what is
 * sent but cannot divide a text, which asks the phone's SMS service. Here a text is divided as
 * a phone does: 160 plain characters (70 others) fit one message, and a longer text goes in
 * parts of 153 (67) characters, the rest of each part holding the part header.
 */
@Implements(SmsManager.class)
public class StandInSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }
        boolean plain = text.chars().allMatch(c -> c < 128);
        int single = plain ? 160 : 70;
        int part = plain ? 153 : 67;
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= single) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += part) {
            parts.add(text.substring(i, Math.min(text.length(), i + part)));
        }
        return parts;
    }
}
