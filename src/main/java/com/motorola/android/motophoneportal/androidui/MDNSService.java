package com.motorola.android.motophoneportal.androidui;

import android.app.Service;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.motorola.android.motophoneportal.utility.Log;

import java.net.InetAddress;

/**
 * The friendly name. PersonalPortalService starts it by action and binds it, then asks it to
 * advertise the preferred name for the serving address and port. The name is registered through
 * the system's network service discovery, which may change it to keep it unique on the network;
 * the name it got is reported to the callbacks through IMDNSServiceCallback.resolvedName.
 */
public class MDNSService extends Service {
    static final String TAG = "MDNSService";
    static final String SERVICE_TYPE = "_http._tcp";

    final RemoteCallbackList<IMDNSServiceCallback> mCallbacks =
        new RemoteCallbackList<IMDNSServiceCallback>();
    NsdManager mNsdManager = null;
    NsdManager.RegistrationListener mRegistration = null;
    String mResolvedName = null;

    @Override
    public void onCreate() {
        super.onCreate();
        mNsdManager = (NsdManager) getSystemService(NSD_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregister();
        mCallbacks.kill();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advertises the name for the address on the serving port, in place of any earlier one.
     */
    synchronized void register(String ipAddr, String friendlyName) {
        unregister();
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(friendlyName);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(Integer.parseInt(getString(R.string.ROOT_SERVING_PORT)));
        try {
            info.setHost(InetAddress.getByName(ipAddr));
        } catch (Exception e) {
            Log.e(TAG, "Bad address " + ipAddr);
            return;
        }
        mRegistration = new NsdManager.RegistrationListener() {
            public void onServiceRegistered(NsdServiceInfo registered) {
                reportName(registered.getServiceName());
            }

            public void onRegistrationFailed(NsdServiceInfo failed, int errorCode) {
                Log.e(TAG, "Failed to register " + failed.getServiceName() + ": " + errorCode);
                synchronized (MDNSService.this) {
                    if (mRegistration == this) mRegistration = null;
                }
            }

            public void onServiceUnregistered(NsdServiceInfo unregistered) {
            }

            public void onUnregistrationFailed(NsdServiceInfo failed, int errorCode) {
            }
        };
        mNsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, mRegistration);
    }

    /**
     * Withdraws the advertised name, if any; the name is then no longer resolved.
     */
    synchronized void unregister() {
        if (mRegistration != null) {
            mNsdManager.unregisterService(mRegistration);
            mRegistration = null;
            reportName(null);
        }
    }

    synchronized void reportName(String name) {
        mResolvedName = name;
        final int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).resolvedName(name);
            } catch (RemoteException e) {
                // The RemoteCallbackList removes the dead object.
            }
        }
        mCallbacks.finishBroadcast();
    }

    private final IMDNSService.Stub mBinder = new IMDNSService.Stub() {
        public void registerCallback(IMDNSServiceCallback cb) {
            if (cb != null) mCallbacks.register(cb);
        }

        public void unregisterCallback(IMDNSServiceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }

        public void startService(String ipAddr, String friendlyName) {
            register(ipAddr, friendlyName);
        }

        public void stopService() {
            unregister();
        }

        public String getResolvedFriendlyName() {
            return mResolvedName;
        }
    };
}
