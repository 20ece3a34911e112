/*
 * Extends the messaging descriptor with a call duration, an int that starts at zero.
 */
package com.motorola.android.motophoneportal.handlers.calllog;

import com.motorola.android.motophoneportal.handlers.messaging.MsgDesc;

public class CallLogMsgDesc extends MsgDesc {
    public int mDuration = 0;
    
    public CallLogMsgDesc() {
        super();
    }
}
