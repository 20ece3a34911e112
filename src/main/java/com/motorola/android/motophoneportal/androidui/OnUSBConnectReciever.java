/*
 * Starts PersonalPortalService by explicit component when the broadcast action matches the
 * USB-LAN-up string stored in resources. A matching USB-LAN-down action is accepted without doing
 * anything. Any other action is logged as unexpected. A null result from startService means the
 * component was not found, and it is logged.
 */
package com.motorola.android.motophoneportal.androidui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.android.motophoneportal.utility.Log;

public class OnUSBConnectReciever extends BroadcastReceiver {
    public static final String TAG="OnUSBConnectReciever";
    
    public void onReceive(Context ctx, Intent i){
        ComponentName comp;
        ComponentName service;
        
        if(ctx.getResources().getString(R.string.USBLANUP_INTENT).equals(i.getAction())){
            comp = new ComponentName(ctx.getPackageName(), PersonalPortalService.class.getName());
            service = ctx.startService(new Intent().setComponent(comp));
            if (null == service) {
                Log.e(TAG, "Could not start service " + comp.toString());
            }
        } else if (!ctx.getResources().getString(R.string.USBLANDOWN_INTENT).equals(i.getAction())) {
            Log.e(TAG,"Received unexpected intent " + i.toString());
        }
    }
}
