/*
 * Runs the embedded web server on whichever network interfaces (USB, Wi-Fi, ADB) the preferences
 * enable, shows an ongoing notification saying where it serves, and drives a separate mDNS service
 * that advertises a friendly name. Preference changes and NetworkManagerIntfc callbacks all end in
 * addressChange, which picks the interface list and hands it to the mDNS service, the network
 * manager's locks and the server. The server reports back through notifyServerState, which
 * broadcasts to the bound activities' callbacks and refreshes the notification. Clients use the
 * IPersonalPortalActivity stub, and the service stops itself once no client is bound and nothing
 * is being served.
 */
package com.motorola.android.motophoneportal.androidui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.motorola.android.motophoneportal.net.NetworkInterface;
import com.motorola.android.motophoneportal.net.NetworkManager;
import com.motorola.android.motophoneportal.net.NetworkManagerIntfc;
import com.motorola.android.motophoneportal.net.WiFiInterface;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.Server;
import com.motorola.android.motophoneportal.webserver.ServerIntfc;

import java.net.InetAddress;
import java.util.Vector;

public class PersonalPortalService extends Service implements 
                                                         NetworkManagerIntfc, ServerIntfc { 
    final static boolean DEBUG = false;
    final static String TAG="PersonalPortalService";
    final static String PSERVICE = "service.properties";
    final static private String MDNSSERVICE = "com.motorola.PersonalPortal.MDNSService";
    /**
     * Static, so it is shared by every instance in the process; it stays null when construction or
     * init fails, and addressChange and onDestroy check for that.
     */
    static Server mSrv = null;
    static InetAddress mWcurrentAddress = null;
    /**
     * Static, so the explicit startService for the mDNS service is sent once per process rather
     * than once per service instance.
     */
    static boolean DNSSERVICE_FIRST_TIME = true;
    NotificationManager mNotificationManager =null;
    NetworkManager mNetMan = null;
    /**
     * App names of the enabled interfaces, always in the order USB, WI-FI, ADB; setFilter rebuilds
     * it and it is pushed to mNetMan as the address filter.
     */
    String[] mFilter = null;
    final RemoteCallbackList<IPersonalPortalActivityCallback> mCallbacks =
        new RemoteCallbackList<IPersonalPortalActivityCallback>();
    /**
     * Guards the preference listener so repeated setFilter calls register it once; onDestroy
     * unregisters it and clears the flag.
     */
    boolean mPrefReg = false;
    /**
     * Chooses between serving on every filtered interface and only the first one in addressChange.
     */
    boolean mServeOnAllIntfcs = false;
    /**
     * Holds one of the CONNECTION_* values below; controlMDNSService acts only in BOUND and defers
     * in BINDING.
     */
    private int mDNSServiceBound = CONNECTION_UNBOUND;
    IMDNSService mDNSService = null;
    /**
     * Set when an mDNS start is asked for before the binder is usable; onServiceConnected replays
     * the request and clears it.
     */
    boolean mDNSServiceStartOnConnect = false;
    ProgressDialog mDialog = null;
    /**
     * True while a client is bound, including after onRebind; disconnect callbacks stop the
     * service only when this is false.
     */
    private boolean mSelfBound = false;
    NotificationBkt mWIFINotification = null;
    NotificationBkt mUSBNotification = null;
    NotificationBkt mADBNotification = null;
    NotificationBkt mSingleNotification = null;
    
    /**
     * Pairs a posted notification with whether it is currently shown, so hideNotification cancels
     * only a notification that is up.
     */
    class NotificationBkt {
        Notification mNotification = null;
        boolean mVisible = false;
    };    
    
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefListener =
                             new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // Enabling or disabling an interface rebuilds the filter, pushes it to the network
            // manager and re-runs addressChange, so the server and mDNS follow the new set at
            // once.
            if (key.equals(getResources().getString(R.string.USB_ENABLED_KEY)) ||
                key.equals(getResources().getString(R.string.WIFI_ENABLED_KEY)) ||
                key.equals(getResources().getString(R.string.ADB_ENABLED_KEY))) {
                setFilter();
                mNetMan.setAddressFilter(mFilter);
                addressChange();
            }
            else if (key.equals(getResources().getString(R.string.PREFERRED_FRIENDLY_NAME_KEY)) ||
                     key.equals(getResources().getString(R.string.ENABLE_FRIENDLY_NAME_KEY))) { 
                // A name change only needs the mDNS service restarted or stopped against the first
                // filtered interface; the web server is untouched.
                controlMDNSService(mNetMan.getFirstFilteredAddress());
            }
            else if (key.equals(getResources().getString(R.string.SECURE_WIFI_CONNECTION_KEY))) {
                
                // interface index 1 is Wi-Fi
                if (mNetMan.mInterfaces.elementAt(1).mEnabled) {
                    // The stop/start pair makes serving restart so the new secure setting is
                    // applied, and it happens only while the Wi-Fi interface is enabled.
                    stopServer();
                    startServer();
                }
            }
            else if (key.equals(getResources().getString(R.string.SECURE_USB_CONNECTION_KEY))) {
                // interface index 2 is USB
                if (mNetMan.mInterfaces.elementAt(2).mEnabled) {
                    // Same restart as for Wi-Fi, done only while the USB interface is enabled.
                    stopServer();
                    startServer();
                }
            }
        }
    };
        
    private ServiceConnection mMDNSConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The state must be BOUND before controlMDNSService runs below, because it ignores
            // requests in any other state.
            mDNSServiceBound = CONNECTION_BOUND;
            mDNSService = IMDNSService.Stub.asInterface(service);
            try {
                mDNSService.registerCallback(mCallback);
                if (mDNSServiceStartOnConnect) {
                    controlMDNSService(mNetMan.getFirstFilteredAddress());
                    // Cleared after the replay so a later connection does not start the mDNS
                    // service again by itself.
                    mDNSServiceStartOnConnect = false;
                }
            } catch (RemoteException e) {
                // The state stays BOUND even though registering the callback failed.
                e.printStackTrace();
            }
        }
 
        public void onServiceDisconnected(ComponentName className) {
            mDNSService = null;
            // Back to UNBOUND so controlMDNSService drops later requests instead of calling a dead
            // binder.
            mDNSServiceBound = CONNECTION_UNBOUND;
        }
    };    
    
    /**
     * The mDNS service calls this when a name is resolved, and the name is forwarded to every
     * registered activity callback.
     */
    private IMDNSServiceCallback mCallback = new IMDNSServiceCallback.Stub() {
        public void resolvedName(String resolvedName) {
            broadcastResolvedNameUpdate(resolvedName);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the exact string "true" turns serving on all interfaces on.
        mServeOnAllIntfcs = getResources().getString(R.string.CONF_SERVE_ON_ALL_INTFCS).equals("true");
        // The filter has to exist before NetworkManager is built, since it is passed to the
        // constructor; setFilter also registers the preference listener.
        setFilter();
        mNetMan = new NetworkManager(this, this, mFilter);
    
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mWIFINotification = new NotificationBkt();
        mUSBNotification = new NotificationBkt();
        mADBNotification = new NotificationBkt();
        mSingleNotification = new NotificationBkt();
        
        try {
            mSrv = new Server(this);
            mSrv.init(getApplicationContext());
        }
        catch (Exception e) {
            // A failed server is kept as null rather than half-built, so the service still runs
            // and reports interfaces but serves nothing.
            Log.e(TAG, "Failed to create server:"+e.getMessage());
            mSrv = null;
        }
        
        // Binding starts here; until onServiceConnected arrives, mDNS requests are only deferred.
        connectMDNSService();
    }
        
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The notification is removed before teardown so it does not outlive the server it
        // describes.
        hideNotification();
        
        // The mDNS callback is unregistered and the binding dropped before the server is
        // terminated.
        disconnectMDNSService();
        
        if (mSrv != null) {
            mSrv.terminate();
            mSrv = null;
        }
        
        // Unregister all callbacks.
        mCallbacks.kill();
        
        if (mPrefReg) {
            PreferenceManager.getDefaultSharedPreferences(this)
                    .unregisterOnSharedPreferenceChangeListener(mSharedPrefListener);
            mPrefReg = false;
        }
        
        // The network manager is cleaned up last, after the server and the mDNS binding no longer
        // use its interfaces.
        mNetMan.cleanup();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, and binding marks the service as in use by an activity.
        mSelfBound = true;
        return mBinder;
    }
    
    @Override
    public void onRebind(Intent intent) {
        mSelfBound = true;
    }    
    
    @Override
    public boolean onUnbind(Intent intent) {
        // The last client has gone, so a later connection drop may stop the service.
        mSelfBound = false;
        
        // if we're currently not serving, we can also unbind from DNS and close
        if (mSrv == null || !mSrv.serving()) {
            // With no server, or one that is not serving, nothing is left to keep the service
            // alive.
            stopSelf();
        }        
        
        // Returning true asks the system to call onRebind for later binds, which sets mSelfBound
        // again.
        return true;
    }
    
    Notification createNotification(CharSequence text) {
        Notification not = new Notification();
        
        not.tickerText = text;
        not.icon = R.drawable.noticon;
        // Ongoing, so the user cannot swipe it away while the server runs.
        not.flags |= Notification.FLAG_ONGOING_EVENT;
        // don't display time -- doesn't make sense
        not.when = 0;

        Intent newIntent = new Intent(this, IntroActivity.class);
        newIntent.setAction(Intent.ACTION_MAIN);
        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Tapping the notification brings the launcher task of IntroActivity to the front or
        // starts it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newIntent, 0); 
        // Set the info for the views that show in the notification panel.
        not.setLatestEventInfo(this, getText(R.string.APP_NAME), text, contentIntent);
        
        return not;
    }
    
    void showNotification() {
        NetworkInterface ni = null;
        
        // A null vector means no enabled interface has an address; only the first filtered
        // interface is described, even when serving on all.
        if (mNetMan.getFirstFilteredAddress() != null) {
            ni = mNetMan.getFirstFilteredAddress().elementAt(0);
        }

        try {
            // An empty vector, or a null server, makes this block throw, and the catch below logs
            // it and leaves the notification as it was.
            if (ni != null && mSrv.serving()) {
                StringBuilder text = new StringBuilder();
                
                if (ni.mAppName.equals("ADB")) {
                    text.append(getString(R.string.RUNNING_ON_ADB));
                }
                else if (ni.mAppName.equals("WI-FI")) {
                    text.append(getString(R.string.RUNNING_ON_WIFI));
                    
                    if (Server.isNetworkInterfaceSSL(ni)) {
                        text.append("\n https://");
                    }
                    else {
                        text.append("\n http://");
                    }
                    
                    text.append(ni.getIpAddress().getHostAddress()).append(":8080");
                }
                else if (ni.mAppName.equals("USB")) {
                    text.append(getString(R.string.RUNNING_ON_USB));
                    
                    if (Server.isNetworkInterfaceSSL(ni)) {
                        text.append("\n https://");
                    }
                    else {
                        text.append("\n http://");
                    }
                    
                    text.append(ni.getIpAddress().getHostAddress()).append(":8080");
                }    
    
                mSingleNotification.mNotification = createNotification(text.subSequence(0, text.length()));
    
                // Id 0 is the same id hideNotification cancels, so one notification is replaced in
                // place rather than stacked.
                mNotificationManager.notify(0, mSingleNotification.mNotification);
                mSingleNotification.mVisible = true;
                
                // Clients get the interface name, its address and whether it uses SSL, matching
                // the notification text.
                broadcastInterfaceUpdate(ni);
            }
            else {
                hideNotification();
                // A null interface tells clients nothing is served, and they receive (null, null,
                // false).
                broadcastInterfaceUpdate(null);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Failed to show notification:"+e.getMessage());
        }
    }
    
    void hideNotification() {
        if (mSingleNotification.mVisible) {
            mNotificationManager.cancel(0);
            mSingleNotification.mVisible = false;
        }
    }
    
    void broadcastInterfaceUpdate(NetworkInterface ni) {
        // Broadcast to all clients the new value.
        final int N = mCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                if (ni != null) {
                    mCallbacks.getBroadcastItem(i).servingInterface(ni.mAppName, 
                                                                ni.getIpAddress().getHostAddress(),
                                                                Server.isNetworkInterfaceSSL(ni));
                }
                else {
                    mCallbacks.getBroadcastItem(i).servingInterface(null, null, false);
                }
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();            
    }
    
    void broadcastResolvedNameUpdate(String friendlyName) {
        // Broadcast to all clients the new value.
        final int N = mCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).resolvedFriendlyName(friendlyName);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();            
    }    

    /**
     * Forwards every server state code unchanged to each registered activity callback.
     */
    void broadcastServerState(int state) {
        // Broadcast to all clients the new value.
        final int N = mCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).serverState(state);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();            
    }     
    
    /**
     * Show a string on the screen.
     */
    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void onAutoConnectionConnect(int idx) {
        // A newly connected interface may now pass the filter, so the served list is worked out
        // again.
        addressChange();        
    }

    public void onActiveConnectionDisconnect(int idx) {
        // Serving stops on the lost connection; the service itself ends only if no activity is
        // bound to it.
        stopServer();
        
        if (!mSelfBound) {
            stopSelf();
        }
    }
    
    public void onActiveConnectionChange(int idx) {
        // A change of the active connection is handled the same as a disconnect: serving stops,
        // and the service ends if unbound.
        stopServer();
        
        if (!mSelfBound) {
            stopSelf();
        }        
    }    
    
    static final int CONNECTION_UNBOUND = 0;
    static final int CONNECTION_BINDING = 1;
    static final int CONNECTION_BOUND = 2;
    static final int CONNECTION_UNBINDING = 3;
    static final int CONNECTION_FAILURE = 4;

    public void startServer() {
        // Restores the filter that stopServer cleared, then re-runs addressChange so the server
        // binds to the filtered interfaces.
        mNetMan.setAddressFilter(mFilter);
        
        addressChange();
        
    }
    
    public void stopServer() {
        // addressChange runs with the filter cleared, so the server, mDNS and interface locks are
        // updated for that state; mFilter is then put back for the next start or address change.
        mNetMan.setAddressFilter(null);
        addressChange();
        mNetMan.setAddressFilter(mFilter);
    }    
    
    public boolean serviceStarted() {
        // Reports the server's own serving flag, not whether this Android service is running.
        return mSrv.serving();
    }

    /**
     * Order matters: mDNS is told first, then the interfaces in use are locked, then the server
     * gets the same list, and the server answers later through notifyServerState.
     */
    public void addressChange() {
        Vector<NetworkInterface> list = null;
        
        if (mServeOnAllIntfcs) {
            list = mNetMan.getAllFilteredAddresses();
        }
        else {
            list = mNetMan.getFirstFilteredAddress();
        }
        
        controlMDNSService(list);
        
        // The same list, possibly null, goes to the locks and to the server, so they always agree
        // on which interfaces are in use.
        mNetMan.lockInUseInterfaces(list);
        
        if (mSrv != null) {
            mSrv.addressChange(list);
        }
    }

    public void notifyServerState(int state) {
        
        // Every state goes to clients, including states that leave the notification alone.
        broadcastServerState(state);
        
        // state 2: addresses changed, 3: change failed (servers may have been removed)
        if (state == Server.SERVER_ADDRESS_CHANGED || state == Server.SERVER_ADDRESS_CHANGE_FAILED) {
            // Other states are only broadcast. The notification is hidden when showNotification
            // finds the server not serving.
            showNotification();
        }
    }

    /**
     * The IPersonalPortalActivity defined through IDL.
     */
    private final IPersonalPortalActivity.Stub mBinder = new IPersonalPortalActivity.Stub() {
        public void registerCallback(IPersonalPortalActivityCallback cb)
        throws RemoteException
        {
            // Null callbacks are ignored rather than registered.
            if (cb != null) mCallbacks.register(cb);
        }

        public void unregisterCallback(IPersonalPortalActivityCallback cb)
        throws RemoteException
        {
            if (cb != null) mCallbacks.unregister(cb);
        }
        
        public void startserver() {
            startServer();
        }

        public void stopserver() {
            stopServer();
        }

        public boolean serverstarted() {
            return serviceStarted();
        }
        
        public String serverIntfc() {
            return mNetMan.getCurrentAppName();
        }
        
        public String serverAddress() {
            return getServerAddress();
        }
        
        public String getAddress(int idx) {
            // idx indexes the network manager's interface vector directly, so an index outside it
            // throws from elementAt; an interface without an address gives null.
            InetAddress ni = mNetMan.mInterfaces.elementAt(idx).getIpAddress();
            if (ni == null) {
                return null;
            }
            else {
                return ni.getHostAddress();
            }
        }
        
        public boolean isIntfcSSL() { 
            boolean retval = false;
            Vector<NetworkInterface> list = mNetMan.getFirstFilteredAddress();
            NetworkInterface ni = null;
            // With no filtered interface the answer is false.
            if (list != null && list.size() > 0) {
                ni = list.elementAt(0);
            }
            if (ni != null) {
                retval = Server.isNetworkInterfaceSSL(ni);
            }
            
            return retval;
        }
        
        public String getWiFiAccessPoint() {
            // Relies on index 1 of the interface vector holding the Wi-Fi interface, as the
            // preference listener does.
            WiFiInterface wi = (WiFiInterface)mNetMan.mInterfaces.elementAt(1);
            if (wi != null) {
                return wi.getWiFiAccessPoint();
            }
            else {
                return null;
            }
        }
        
        public String getResolvedFriendlyName() {
            String ret = null;
            try {
                // While the mDNS service is unbound this reference is null; the resulting
                // exception is swallowed and the method returns null.
                ret = mDNSService.getResolvedFriendlyName();
            } catch(Exception e) {
            }
            
            return ret;
        }        
    };

    /**
     * Gives the address of the first filtered interface as text, or null when there is none or it
     * has no address.
     */
    String getServerAddress(){
        String s = null;
        
        Vector<NetworkInterface> list = mNetMan.getFirstFilteredAddress();
        if (list != null && list.size() > 0) {
            InetAddress ni = list.elementAt(0).getIpAddress();
            if (ni == null) {
                s = null;
            }
            else {
                s = ni.getHostAddress();
            }
        }
        return s;
    }
    
    void setFilter() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Each default comes from a string resource parsed with Boolean.valueOf, so only "true",
        // in any letter case, gives true.
        boolean ue = settings.getBoolean(getResources().getString(R.string.USB_ENABLED_KEY), 
                                         Boolean.valueOf(getResources().getString(R.string.CONF_USB_ENABLED_DEFAULT)));
        boolean we = settings.getBoolean(getResources().getString(R.string.WIFI_ENABLED_KEY),
                                         Boolean.valueOf(getResources().getString(R.string.CONF_WIFI_ENABLED_DEFAULT)));
        boolean ae = settings.getBoolean(getResources().getString(R.string.ADB_ENABLED_KEY),
                                         Boolean.valueOf(getResources().getString(R.string.CONF_ADB_ENABLED_DEFAULT)));
        
        int cnt = 0;
        
        if (ue) {
            cnt++;
        }
        if (we) {
            cnt++;
        }
        if (ae) {
            cnt++;
        }
        
        // The array is sized to the enabled count; for example, USB and ADB on with Wi-Fi off
        // gives cnt 2 and mFilter {"USB", "ADB"}; all off gives an empty array.
        mFilter = new String[cnt];

        int idx = 0;
        
        if (ue) {
            mFilter[idx++] = "USB";
        }
        if (we) {
            mFilter[idx++] = "WI-FI";
        }
        if (ae) {
            mFilter[idx++] = "ADB";
        }

        if (!mPrefReg) {
            settings.registerOnSharedPreferenceChangeListener(mSharedPrefListener);
            mPrefReg = true;
        }           
    }  

    void connectMDNSService() {
        // Only an UNBOUND connection is retried; after CONNECTION_FAILURE this does nothing.
        if (mDNSServiceBound == CONNECTION_UNBOUND) {
            if (DNSSERVICE_FIRST_TIME) {
                Intent svc = new Intent();
                svc.setAction(MDNSSERVICE);
                svc.setPackage(getPackageName());
                // Flags of 0 below do not create the service, so it is started explicitly first so
                // that the bind has something to connect to.
                startService(svc);
                DNSSERVICE_FIRST_TIME = false;
            }
            
            try {
                Class<?> mdnsserviceCls = Class.forName("com.motorola.android.motophoneportal.androidui.MDNSService");
                
                if (bindService(new Intent(this,mdnsserviceCls), mMDNSConnection, 0)) {
                    // BINDING until onServiceConnected arrives; requests in the meantime set
                    // mDNSServiceStartOnConnect.
                    mDNSServiceBound = CONNECTION_BINDING;
                }
                else {
                    mDNSServiceBound = CONNECTION_FAILURE;
                }
            } catch (Exception e) {
                Log.w(TAG, "MDNSService not available");
                // A missing class or any bind error is logged and recorded as FAILURE, and later
                // mDNS requests are then dropped.
                mDNSServiceBound = CONNECTION_FAILURE;
            }
        }
    }

    void disconnectMDNSService() {
        // Teardown happens from CONNECTION_BOUND or CONNECTION_BINDING. The callback is unregistered before
        // unbinding so the MDNS service stops calling into this object.
        if (mDNSServiceBound == CONNECTION_BOUND || mDNSServiceBound == CONNECTION_BINDING) {
            if (mDNSService != null) {
                try {
                    mDNSService.unregisterCallback(mCallback);
                } catch(RemoteException re) {
                    // Do nothing, Service died
                }
            }
            // After unbinding, the state is UNBOUND so connectMDNSService could bind again.
            unbindService(mMDNSConnection);
            mDNSServiceBound = CONNECTION_UNBOUND;
            mDNSService = null;
        }
    }    
    
    void controlMDNSService(Vector<NetworkInterface> list) {
        // Requests made while binding are deferred until the connection is made; requests made
        // after a failure are dropped.
        if (mDNSServiceBound == CONNECTION_BOUND) {
            try {
                // An empty or null list means nothing is served, so the mDNS service is stopped
                // instead.
                if (list != null && list.size() > 0) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                    
                    if (settings.getBoolean(getResources().getString(R.string.ENABLE_FRIENDLY_NAME_KEY), 
                                           Boolean.valueOf(getResources().getString(R.string.CONF_MDNS_ENABLED_DEFAULT)))) {
                        if (mDNSService != null) {
                            // Advertises the first interface's address under the preferred
                            // friendly name, or the default name from resources when none is set.
                            mDNSService.startService(list.elementAt(0).getIpAddress().getHostAddress(),
                                                    settings.getString(getResources().getString(R.string.PREFERRED_FRIENDLY_NAME_KEY),
                                                    getResources().getString(R.string.CONF_MDNS_NAME_DEFAULT)));
                        }
                        else {
                            // The connection is BOUND but the binder is not set yet, so the start
                            // is deferred like a request made while binding.
                            mDNSServiceStartOnConnect = true;
                        }
                    }
                    // if service started but not enabled, stop it
                    else {
                        if (mDNSService != null) {
                            mDNSService.stopService();    
                        }
                    }
                }
                else {
                    if (mDNSService != null) {
                        mDNSService.stopService();
                    }
                }
            } catch (RemoteException e) {
                Log.e(TAG,"Unable to start or stop MDNS service!");
            }
        }
        else if (mDNSServiceBound == CONNECTION_BINDING) {
            mDNSServiceStartOnConnect = true;
        }
    }    

}
