/*
 * Base for each network path the manager watches: it resolves a local IP address from a list of OS
 * interface names and tracks enabled and locked flags. Subclasses set mInterfaceName in their
 * constructors and override the empty do* hooks. The hooks run only when a flag actually flips, so
 * repeated calls with the same state do nothing.
 */
package com.motorola.android.motophoneportal.net;

import android.content.Context;

import com.motorola.android.motophoneportal.utility.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;

public abstract class NetworkInterface {
    static final String TAG = "NetworkInterface";
    public String[] mInterfaceName = null;
    public String mAppName = null;
    Context mContext = null;
    NetworkManager mNetMan = null;
    public boolean mEnabled = false;
    boolean mLocked = false;

    protected NetworkInterface(Context ctx, NetworkManager netman, String appName) {
        mContext = ctx;
        mNetMan = netman;
        mAppName = appName;
    }

    protected void doCleanup() {}

    /**
     * Tries each name in order and returns the first address of the first interface that exists
     * and has one; returns null if no names are set, none match, or the lookup throws.
     */
    public InetAddress getIpAddress()
     {
        java.net.NetworkInterface ni;
        InetAddress add = null;
        int i;
        if(mInterfaceName == null)
            return add;
        try {
            for ( i = 0; i < mInterfaceName.length && add == null; i++ ) {
                ni = java.net.NetworkInterface.getByName( mInterfaceName[i] );
                if ( ni != null ) {
                   Enumeration<InetAddress> addrs = ni.getInetAddresses();
                   if ( addrs.hasMoreElements() ) {
                      add = addrs.nextElement();
                   }
                }
             }
         }
         catch (IOException ioe) {
             Log.e(TAG, ioe.toString());
         }
         return add;
     }

     /**
      * Locking requires the interface to be enabled, but disabling does not clear mLocked; only
      * unlock resets it.
      */
     void lock() {
         if ( ! mLocked && mEnabled ) {
             mLocked = true;
             doLock();
         }
     }

     void unlock() {
         if ( mLocked ) {
             mLocked = false;
             doUnlock();
         }
     }

     void setEnable(boolean enable) {
         if ( mEnabled && ! enable) {
             mEnabled = enable;
             doDisable();
         } else if ( ! mEnabled && enable) {
             mEnabled = enable;
             doEnable();
         }
     }

     protected void doLock() {}
     protected void doUnlock() {}
     protected void doEnable() {}
     protected void doDisable() {}
}
