/*
 * Starts PersonalPortalService by explicit component once the boot-completed broadcast arrives.
 * Any other action is logged as unexpected and ignored. A null result from startService means the
 * service component was not found, and it is logged as an error.
 */
package com.motorola.android.motophoneportal.androidui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.android.motophoneportal.utility.Log;

public class PersonalPortalOnBootReceiver extends BroadcastReceiver {
    public static final String TAG="PersonalPortalOnBootReceiver";
    
    public void onReceive(Context ctx, Intent i){
        ComponentName comp;
        ComponentName service;
        
        if(Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())){
            comp = new ComponentName(ctx.getPackageName(), PersonalPortalService.class.getName());
            service = ctx.startService(new Intent().setComponent(comp));
            if (null == service) {
                Log.e(TAG, "Could not start service " + comp.toString()+"");
            }
        } else {
            Log.e(TAG,"Received unexpected intent " + i.toString()+"");
        }
    } // onReceive
    
} // class PersonalPortalOnBootReceiver
