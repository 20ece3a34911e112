/*
 * Mutable holder for one message's summary fields: ids, directory, read state, type, timestamp and
 * contact details.
 */
package com.motorola.android.motophoneportal.servlets.messaging;

public class MsgDesc
{
   public int mMsgId = 0;
   public byte mDirId = 0;
   public byte mReadState = 0;
   public byte mMsgType = 0;
   public String mTimeStamp = null;
   public String mName = null;
   public String mAddress = null;
   public String mPhoneType = null;
}
