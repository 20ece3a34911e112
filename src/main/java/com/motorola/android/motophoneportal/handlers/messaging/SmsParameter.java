/*
 * Mutable holder for an SMS address, ids, body and block id, all unset by default.
 */
package com.motorola.android.motophoneportal.handlers.messaging;

public final class SmsParameter {
    public String mAddress = null;
    public String mMsgId = null;
    public String mDirId = null;
    public String mBody = null;
    public int mBlockId = 0;
}
