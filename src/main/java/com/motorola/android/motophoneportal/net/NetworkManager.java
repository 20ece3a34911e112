/*
 * Owns the ADB, Wi-Fi and USB interface objects, enables those named by a filter, reports which
 * have addresses, and relays connection events to a NetworkManagerIntfc listener. Interfaces call
 * onConnect, onDisconnect and onChange with their index, and the manager forwards only events for
 * enabled interfaces that are auto-start (connect) or locked (disconnect and change).
 * lockInUseInterfaces sets the locks, so it must run before disconnect or change events can reach
 * the listener.
 */
package com.motorola.android.motophoneportal.net;

import android.content.Context;

import com.motorola.android.motophoneportal.androidui.R;

import java.net.InetAddress;
import java.util.Vector;

public class NetworkManager
{
    static final String TAG = "NetworkManager";
    static final boolean DEBUG = false;

    Context mService = null;
    NetworkManagerIntfc mNetManIntfc = null;
    public Vector<NetworkInterface> mInterfaces = new Vector<NetworkInterface>();
    String [] mFilter = null;
    String [] mAutoStartIntfcs = null;

    public static final int ADB_IDX = 0;
    public static final int WIFI_IDX = 1;
    public static final int USB_IDX = 2;
    public static final int BLUETOOTH_IDX = 3;

    public static final String ADB = "ADB";
    public static final String WIFI = "WI-FI";
    public static final String USB = "USB";
    public static final String BLUETOOTH = "BLUETOOTH";

    public NetworkManager(Context ctx, NetworkManagerIntfc nmi, String [] filter) {
        mService = ctx;
        mNetManIntfc = nmi;

        // These names are compared with each interface's mAppName, such as "USB", to decide which
        // connects reach the listener.
        mAutoStartIntfcs = ctx.getResources().
            getString(R.string.CONF_AUTO_START_INTERFACES).split(",");

        // Insertion order must match ADB_IDX, WIFI_IDX and USB_IDX, because events and lookups use
        // elementAt with those constants.
        ADBInterface ai = new ADBInterface(ctx, this, ADB);
        WiFiInterface wi = new WiFiInterface(ctx, this, WIFI);
        USBInterface ui = new USBInterface(ctx, this, USB);

        mInterfaces.add(ai);
        mInterfaces.add(wi);
        mInterfaces.add(ui);

        setAddressFilter(filter);
    }

    public void cleanup() {
        int i;

        for (i = 0; i < mInterfaces.size(); i++) {
            mInterfaces.elementAt(i).doCleanup();
        }
    }

    void onConnect(int idx) {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        if (ni.mEnabled && isAutoConnectIntfc(idx)) {
            mNetManIntfc.onAutoConnectionConnect(idx);
        }
    }

    void onDisconnect(int idx) {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        if (ni.mEnabled && ni.mLocked) {
            mNetManIntfc.onActiveConnectionDisconnect(idx);
        }
    }

    void onChange(int idx) {
        NetworkInterface ni = mInterfaces.elementAt(idx);
        if (ni.mEnabled && ni.mLocked) {
            mNetManIntfc.onActiveConnectionChange(idx);
        }
    }

    /**
     * Uses an exact, case-sensitive match of mAppName against the configured list; for example,
     * "ADB,USB" makes USB_IDX auto-connect but not WIFI_IDX.
     */
    boolean isAutoConnectIntfc(int idx) {
        int i;
        boolean found = false;
        NetworkInterface ni = mInterfaces.elementAt(idx);

        for(i = 0; i < mAutoStartIntfcs.length; i++) {
            if (mAutoStartIntfcs[i].equals(ni.mAppName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A null filter disables every interface. Otherwise each interface is enabled if its app name
     * equals any entry and disabled if none does; for example, {"USB"} enables USB and disables
     * ADB and Wi-Fi.
     */
    public void setAddressFilter(String [] filter) {
        int i, j;
        boolean found = false;

        if (filter == null) {
            for (i = 0; i < mInterfaces.size(); i++) {
                mInterfaces.elementAt(i).setEnable(false);
            }
            return;
        }

        for (i = 0; i < mInterfaces.size(); i++) {
            for (j = 0; j < filter.length && ! found; j++) {
                if (mInterfaces.elementAt(i).mAppName.equals(filter[j])) {
                    found = true;
                    mInterfaces.elementAt(i).setEnable(true);
                }
            }
            if (! found) {
                mInterfaces.elementAt(i).setEnable(false);
            }
            // Reset before the next interface; otherwise one match would skip the inner loop for
            // every later interface and disable them all.
            found = false;
        }
    }

    /**
     * Returns the enabled interfaces that currently resolve an address, in index order, or an
     * empty vector when none do.
     */
    public Vector<NetworkInterface> getAllFilteredAddresses() {
        int i;
        Vector<NetworkInterface> list= new Vector<NetworkInterface>();

        for (i=0; i < mInterfaces.size(); i++) {
            if (mInterfaces.elementAt(i).mEnabled &&
                mInterfaces.elementAt(i).getIpAddress() != null) {
                list.add(mInterfaces.elementAt(i));
            }
        }

        return list;
    }

    /**
     * Scans from the highest index down, so USB is preferred over Wi-Fi and Wi-Fi over ADB;
     * returns a one-element vector, or null when no enabled interface has an address.
     */
    public Vector<NetworkInterface> getFirstFilteredAddress() {
        int i;
        Vector<NetworkInterface> list = null;

        for (i = mInterfaces.size() - 1; i > -1 && list == null; i--) {
            if (mInterfaces.elementAt(i).mEnabled &&
                mInterfaces.elementAt(i).getIpAddress() != null) {
                list= new Vector<NetworkInterface>();
                list.add(mInterfaces.elementAt(i));
            }
        }

        return list;
    }

    /**
     * Uses the same preference order as getFirstFilteredAddress but returns the app name; for
     * example, "WI-FI" when USB has no address and Wi-Fi has one.
     */
    public String getCurrentAppName() {
        int i;
        boolean found = false;
        String ret = null;

        for (i = mInterfaces.size() - 1; i > -1 && ! found; i--) {
            if (mInterfaces.elementAt(i).mEnabled) {
                InetAddress ia = mInterfaces.elementAt(i).getIpAddress();
                if (ia != null) {
                    ret = mInterfaces.elementAt(i).mAppName;
                    found = true;
                }
            }
        }

        return ret;
    }

    /**
     * Locks each interface whose current address equals the address of any list entry and unlocks
     * all others; a null list, or an interface without an address, leads to unlock. Matching is by
     * address, so a different object with the same IP still counts.
     */
    public void lockInUseInterfaces(Vector<NetworkInterface> list) {
        int i, j;
        boolean found = false;

        for (i = 0; i < mInterfaces.size(); i++) {
            if (list != null) {
                for (j = 0; j < list.size() && ! found; j++) {
                    InetAddress ia = mInterfaces.elementAt(i).getIpAddress();
                    if (ia != null && ia.equals(list.elementAt(j).getIpAddress())) {
                        found = true;
                        mInterfaces.elementAt(i).lock();
                    }
                }
            }
            if (! found) {
                mInterfaces.elementAt(i).unlock();
            } else {
                found = false;
            }
        }
    }
}
