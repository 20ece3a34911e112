/*
 * Follows Wi-Fi state through system broadcasts and, while this interface is locked, reports
 * connects, disconnects and changes to the manager at WIFI_IDX. Enabling seeds the cached state
 * and registers the receiver, and disabling unregisters it. Locking holds a Wi-Fi lock and a
 * partial wake lock so the radio and CPU stay up while the link is in use; unlocking or cleanup
 * releases them.
 */
package com.motorola.android.motophoneportal.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.motorola.android.motophoneportal.androidui.R;

public class WiFiInterface extends NetworkInterface
{
    static final String TAG = "WiFiInterface";

    /**
     * Shared by all instances. Transitions into CONNECTED or DISCONNECTED drive the callbacks, and
     * getWiFiAccessPoint checks for CONNECTED.
     */
    static NetworkInfo.State mWifiState = NetworkInfo.State.DISCONNECTED;
    static WiFiReceiver mWifiReceive  = null;

    PowerManager.WakeLock mPlock = null;
    WifiManager.WifiLock mWlock = null;
    WifiManager mManager = null;
    PowerManager mPmanager = null;
    IntentFilter mWifiStatus = null;
    ConnectivityManager mCmanager= null;

    protected WiFiInterface(Context ctx, NetworkManager netman, String appName) {
        super(ctx, netman, appName);
        mInterfaceName = mContext.getResources().
                getString(R.string.CONF_WIFI_INTFC_NAME).split(",");
        mManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mPmanager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mCmanager = (ConnectivityManager) mContext.getSystemService (Context.CONNECTIVITY_SERVICE);
    }

    protected void doCleanup() {
        stopMonitor();
        unlockWiFi();
    }

    protected void doLock() {
        lockWiFi();
    }

    protected void doUnlock() {
        unlockWiFi();
    }

    /**
     * Marks the state CONNECTED if Wi-Fi is already on and connected, so a later CONNECTED
     * broadcast is not taken as a new connection; otherwise the previous cached state stays.
     */
    protected void doEnable() {
        if (mManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED &&
                mCmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            mWifiState = NetworkInfo.State.CONNECTED;
        }
        startMonitor();
    }

    protected void doDisable() {
        stopMonitor();
    }

    /**
     * Only a locked interface reports events, and NetworkManager then filters each event further
     * on its own flags.
     */
    public void lostConnection() {
        if (mLocked) {
            mNetMan.onDisconnect(NetworkManager.WIFI_IDX);
        }
    }

    public void newConnection() {
        if (mLocked) {
            mNetMan.onConnect(NetworkManager.WIFI_IDX);
        }
    }

    public void connectionChanged() {
        if (mLocked) {
            mNetMan.onChange(NetworkManager.WIFI_IDX);
        }
    }

    /**
     * Creates a fresh receiver on each call; stopMonitor unregisters whichever one is stored in
     * mWifiReceive.
     */
    public void startMonitor() {
        mWifiStatus = new IntentFilter();
        mWifiReceive = new WiFiReceiver();

        mWifiStatus.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiStatus.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWifiReceive, mWifiStatus);
    }

    public void stopMonitor() {
        if (mWifiReceive != null) {
            mContext.unregisterReceiver(mWifiReceive);
            mWifiReceive = null;
        }
    }

    public String getWiFiAccessPoint() {
        return (mWifiState == NetworkInfo.State.CONNECTED)
            ? mManager.getConnectionInfo().getSSID() : null;
    }

    private void lockWiFi(){

        // Both locks are created on first use and reused on later calls.
        if ((mWlock==null) || (mPlock==null)) {
            mPlock = mPmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP Phone lock");
            mWlock = mManager.createWifiLock("PPwifilock");
        }

        mWlock.acquire();
        mPlock.acquire();
    }

    private void unlockWiFi(){

        if ((mWlock!=null) || (mPlock!=null)) {
            if (mWlock.isHeld())
                mWlock.release();

            if (mPlock.isHeld())
                mPlock.release();

        }
    }

    class WiFiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only edges raise events: CONNECTED after any other state reports a new connection,
            // and DISCONNECTED after any other state reports a loss. Intermediate states such as
            // CONNECTING are only stored.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = (NetworkInfo)intent.getExtras().get(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.State newState = info.getState();
                if (newState == NetworkInfo.State.CONNECTED && mWifiState != NetworkInfo.State.CONNECTED) {
                    newConnection();
                } else if (newState == NetworkInfo.State.DISCONNECTED && mWifiState != NetworkInfo.State.DISCONNECTED) {
                    lostConnection();
                }
                mWifiState = newState;
            }
            // Turning Wi-Fi off counts as a loss even without a network-state broadcast, and the
            // state is reset so a later reconnect counts as new.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if (mManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                	lostConnection();
                	mWifiState = NetworkInfo.State.DISCONNECTED;
                }
            }
        }
    }
}
