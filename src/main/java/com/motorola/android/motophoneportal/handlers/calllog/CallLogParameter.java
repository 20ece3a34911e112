/*
 * Bundles an address, message id, directory id and block id as public fields that default to null
 * or zero.
 */
package com.motorola.android.motophoneportal.handlers.calllog;

public final class CallLogParameter {
    public String mAddress = null;
    public String mMsgId = null;
    public String mDirId = null;
    public int mBlockId = 0;
    
    
    public CallLogParameter(){
    }
}
