/*
 * Supplies the ADB entry's OS interface names from a comma-separated resource; address lookup and
 * flag handling all come from the base class.
 */
package com.motorola.android.motophoneportal.net;

import android.content.Context;

import com.motorola.android.motophoneportal.androidui.R;

public class ADBInterface extends NetworkInterface {
    static final String TAG = "ADBInterface";

    public ADBInterface(Context ctx, NetworkManager netman, String appName) {
        super(ctx, netman, appName);
        mInterfaceName = mContext.getResources().
                getString(R.string.CONF_ADB_INTFC_NAME).split(",");
    }
}
