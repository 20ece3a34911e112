/*
 * Tracks a USB network link through two broadcast intents named in resources and reports it to the
 * manager at USB_IDX. mConnected gates getIpAddress: the receiver sets it on an up intent and
 * clears it on a down intent. ConnectTask polls through mHandler until an address appears.
 * Monitoring starts in the constructor, whatever the enabled flag, and stops only in doCleanup.
 */
package com.motorola.android.motophoneportal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.motorola.android.motophoneportal.androidui.R;
import com.motorola.android.motophoneportal.utility.Log;

import java.net.InetAddress;

public class USBInterface extends NetworkInterface {
    static final String TAG = "USBInterface";
    static final int RETRY_TIME = 150;

    static USBConnectionReceiver mIntentReceiver = null;
    static IntentFilter mUpIntentFilter = null, mDownIntentFilter = null;

    boolean mConnected = false;
    Handler mHandler = new Handler();
    ConnectTask mConnectTask = new ConnectTask();

    protected USBInterface(Context ctx, NetworkManager netman, String appName) {
        super(ctx, netman, appName);
        mInterfaceName = mContext.getResources().
                getString(R.string.CONF_USB_INTFC_NAME).split(",");

        mIntentReceiver = new USBConnectionReceiver();
        mUpIntentFilter = new IntentFilter(ctx.getResources().
                getString(R.string.USBLANUP_INTENT));
        mDownIntentFilter = new IntentFilter(ctx.getResources().
                getString(R.string.USBLANDOWN_INTENT));

        startMonitor();
        // Pick up a USB LAN link that is already up before any intent arrives
        mConnected = true;
        // The manager adds this object at USB_IDX only after the constructor returns, so connect
        // is reported later through ConnectTask instead of directly from here.
        if (getIpAddress() != null) {
            mHandler.postDelayed(mConnectTask, RETRY_TIME);
        } else {
            mConnected = false;
        }
    }

    /**
     * Returns null while mConnected is false, so the manager sees no USB address until the link is
     * marked up.
     */
    public InetAddress getIpAddress()
     {
        return mConnected ? super.getIpAddress() : null;
     }

    protected void doCleanup() {
        stopMonitor();
    }

    protected void doEnable() {}
    protected void doDisable() {}

    class ConnectTask implements Runnable {
        static final int MAX_RETRY_CNT = 5;
        int mRetry = MAX_RETRY_CNT;

        /**
         * On success, resets the counter and reports a connect; otherwise it retries every
         * RETRY_TIME (150) ms up to five more times, about 750 ms, then logs and marks the link
         * down.
         */
        public void run() {
            if (getIpAddress() != null) {
                mRetry = MAX_RETRY_CNT;
                mConnected = true;
                mNetMan.onConnect(NetworkManager.USB_IDX);
            } else if (mRetry > 0) {
                mRetry--;
                mHandler.postDelayed(this, RETRY_TIME);
            } else {
                 Log.e(TAG, "Failed to detect USBLAN IP!");
                 mRetry = MAX_RETRY_CNT;
                 mConnected = false;
            }
        }
    }

    public class USBConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(context.getResources().
                    getString(R.string.USBLANUP_INTENT))  && ! mConnected)
            {
                 // Set before the check so getIpAddress consults the real interfaces; the
                 // !mConnected guard drops repeated up intents.
                 mConnected = true;
                 if (getIpAddress() != null) {
                     mNetMan.onConnect(NetworkManager.USB_IDX);
                 } else {
                     mHandler.postDelayed(mConnectTask, RETRY_TIME);
                 }
            }

            if (intent.getAction().equals(context.getResources().
                    getString(R.string.USBLANDOWN_INTENT)) && mConnected)
            {
                // Cleared first, so getIpAddress already returns null when onDisconnect runs.
                mConnected = false;
                mNetMan.onDisconnect(NetworkManager.USB_IDX);
            }
         }
    }

    void startMonitor() {
        mContext.registerReceiver(mIntentReceiver, mUpIntentFilter);
        mContext.registerReceiver(mIntentReceiver, mDownIntentFilter);
    }

    void stopMonitor() {
        mContext.unregisterReceiver(mIntentReceiver);
    }
}
