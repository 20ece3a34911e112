/*
 * Message description that adds a text body, which stays null until set.
 */
package com.motorola.android.motophoneportal.handlers.messaging;

public final class SmsMsgDesc extends MsgDesc {
    public String mTextBody = null;
}
