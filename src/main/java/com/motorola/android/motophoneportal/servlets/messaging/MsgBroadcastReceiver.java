/*
 * Counts down mSegCount on each broadcast whose result code is RESULT_OK and unregisters itself
 * when the count reaches zero. Any other result code instead writes mFailedType into the mType
 * column of the row at mMsgUri and unregisters at once, so no later results reach this receiver.
 */
package com.motorola.android.motophoneportal.servlets.messaging;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class MsgBroadcastReceiver extends BroadcastReceiver
{
   private Uri mMsgUri = null;
   private int mSegCount = 0;
   private String mType = null;
   private String mFailedType = null;

   public MsgBroadcastReceiver(Uri uri, int segCount, String type, String failedType)
   {
      mMsgUri = uri;
      mSegCount = segCount;
      mType = type;
      mFailedType = failedType;
   }

   @Override
   public void onReceive(Context context, Intent intent)
   {
      if (getResultCode() == Activity.RESULT_OK)
      {
         if(--mSegCount == 0)
            context.unregisterReceiver(this);
      }
      else
      {
         ContentResolver cr = context.getContentResolver();
         ContentValues value = new ContentValues();
         value.put(mType, mFailedType);
         cr.update(mMsgUri, value, null, null);
         context.unregisterReceiver(this);
      }
   }
}
