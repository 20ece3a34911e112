package com.motorola.android.motophoneportal.handlers.mobileinbox;

/**
 * Parameter for Mobile Inbox Handler.
 */
public final class MIParameter {
    /**
     * Each handler call passes a new instance, so fields start as null and 0.
     */
    public String mAddress = null;
    public String mDirId = null;
    public int mBlockId = 0;
}
