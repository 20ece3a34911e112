/*
 * Manages the binding to PersonalPortalService for a UI component that implements PPServiceIntfc.
 * connectService sends a start request once per process and then binds. On connection it stores
 * the remote interface and registers mCallback. Remote callbacks are turned into messages for
 * mHandler, which calls the listener on the thread that created this object. The query and control
 * methods forward to the remote interface and fall back to null, false or nothing when it is
 * absent or a call throws.
 */
package com.motorola.android.motophoneportal.androidui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.android.motophoneportal.utility.Log;

public class PPServiceConnection {
    static final boolean DEBUG=false;
    private static final String TAG="PPServiceConnection";

    private static final String MSERVICE="com.motorola.PersonalPortal.Service";
    /**
     * Static, so it is shared by every instance: only the first connectService in the process
     * sends the start request, until onCleanup sets it back.
     */
    private static boolean FIRST_TIME=true;

    protected IPersonalPortalActivity mService=null;
    /**
     * Set when bindService is called, before the connection completes; cleared by disconnect,
     * cleanup or an unexpected disconnect.
     */
    private boolean mBound=false;

    protected UIEvents mEvents=new UIEvents();
    /**
     * Receives the events from mHandler; while it is null, queued events are dropped.
     */
    PPServiceIntfc mServiceIntfc=null;
    
    /**
     * The listener is stored even when already bound, so a repeated call only swaps the listener.
     * The bind uses flags 0, so it does not create the service; it relies on the earlier start
     * request.
     */
    void connectService(Context ctx, PPServiceIntfc si) {
        mServiceIntfc=si;
        if (!mBound) {
            if (FIRST_TIME) {
                Intent svc=new  Intent();
                svc.setAction(MSERVICE);
                svc.setPackage(ctx.getPackageName());
                ctx.startService(svc);
                FIRST_TIME=false;
            }
            ctx.bindService(new Intent(ctx, PersonalPortalService.class), mConnection, 0);
            mBound=true;
        }
    }

    void disconnectService(Context ctx) {
        if (mBound) {
            if (mService!=null) {
                // Unregistering before unbinding stops the service from calling mCallback; a
                // RemoteException means the service is already gone.
                try { mService.unregisterCallback(mCallback); } catch (RemoteException e) {/*do nothing*/}
            }
            ctx.unbindService(mConnection);
            mBound=false;
            mService=null;
        }
        mServiceIntfc=null;
    }

    /**
     * Also resets FIRST_TIME, so the next connectService in this process sends the start request
     * again.
     */
    public void onCleanup(Context ctx) {
	    // here we will just force disconnection if it has not already occurred,
    	// caller may also have done this before destroy
    	if (mBound) { 
    		disconnectService(ctx);
    	} 
    	mService=null;
    	mBound=false;
    	FIRST_TIME=true;
        mServiceIntfc=null;
    }

    /**
     * True only after onServiceConnected stores the interface, because mBound is set before the
     * connection completes.
     */
    public boolean serviceConnected() {
        return (mBound && (mService!=null));
    }
    
    /**
     * False is returned both when not connected and when the remote call throws; the other query
     * methods below return their null or false defaults the same way.
     */
    public boolean serverStarted() {
        boolean ret=false;
        
        if (null!=mService) try {
            ret=mService.serverstarted();
        } catch (Exception e) {
            Log.e(TAG, "serverStarted: "+e.toString());
        }  
        
        return ret;
    }
    
    public String serverInterface() {
        String ret=null;
        
        if (null!=mService) try {
            ret=mService.serverIntfc();
        } catch (Exception e) {
            Log.e(TAG, "serverInterface: "+e.toString());
        }
        
        return ret;
    }
    
    public String serverAddress() {
        String ret=null;
        
        if (null!=mService) try {
            ret=mService.serverAddress();
        } catch (Exception e) {
            Log.e(TAG, "serverAddress: "+e.toString());
        }
        
        return ret;
    }
    
    public boolean isInterfaceSSL() {
        boolean ret=false;
        
        if (null!=mService) try {
            ret=mService.isIntfcSSL();
        } catch (Exception e) {
            Log.e(TAG, "isInterfaceSSL: "+e.toString());
        }
        
        return ret;
    }
        
    public void startServer() {
        if (null!=mService) try {
            mService.startserver();            
        } catch (Exception e) {
            Log.e(TAG, "startServer: "+e.toString());
        }
    }
    
    public void stopServer() {
        if (null!=mService) try {
            mService.stopserver();
        } catch (Exception e) {
            Log.e(TAG, "stopServer: "+e.toString());
        }
    }
        
    /**
     * idx is passed unchanged to the service, which defines its meaning and range.
     */
    public String getAddress(int idx) {
        String ret=null;
        
        if (null!=mService) try {
            ret=mService.getAddress(idx);
        } catch (Exception e) { 
            Log.e(TAG, "getAddress: "+e.toString());
        }
        
        return ret;
    }
    
    public String getWiFiAccessPoint() {
        String ret=null;
        
        if (null!=mService) try {
            ret=mService.getWiFiAccessPoint();
        } catch (Exception e) {
            Log.e(TAG, "getWifiAccessPoint: "+e.toString());            
        }

        return ret;
    }
    
    public String getResolvedFriendlyName() {
    	String ret=null;
    	
    	if (null!=mService) try{
    		ret=mService.getResolvedFriendlyName();
    	} catch (Exception e) {
    		Log.e(TAG, "getResolvedFriendlyName: "+e.toString());
    	}
    	
    	return ret;
    }
    
    public String getServerURL() {
        StringBuilder sb = new StringBuilder(128);
        
        if (null!=mService) try {
            String ipaddr = mService.serverAddress(); 
            boolean ssl = mService.isIntfcSSL();
            
            if (ipaddr!=null) {
                if (ssl) {
                    sb.append("HTTPS");
                } else {
                    sb.append("http");
                }

                sb.append("://").append(ipaddr).append(":8080");
            }
        } catch (Exception e) {
            Log.e(TAG, "getServerURL: "+e.toString());            
        }
        
        return sb.toString();
    }
    
    /**
     * Called by the service from outside the UI thread; each method only packages its arguments
     * into a message so the listener's code runs on mHandler's thread.
     */
    protected IPersonalPortalActivityCallback mCallback=new IPersonalPortalActivityCallback.Stub() {
        @Override
        public void servingInterface(String intfcName, String ip_addr, boolean ssl) throws RemoteException {
            // InterfaceAddressEvtPkg is an inner class of UIEvents, so it is created through the
            // mEvents instance.
            UIEvents.InterfaceAddressEvtPkg ep=mEvents.new InterfaceAddressEvtPkg();
            ep.interfaceName=intfcName;
            ep.ip_addr=ip_addr;
            ep.ssl=ssl;
            
            // 1: interface address event
            mHandler.sendMessage(mHandler.obtainMessage(UIEvents.NEW_INTERFACE_ADDRESS_EVENT, ep));
        }

        @Override
        public void resolvedFriendlyName(String friendlyName) throws RemoteException {
        	// 2: friendly name event
        	mHandler.sendMessage(mHandler.obtainMessage(UIEvents.NEW_RESOLVED_FRIENDLY_NAME_EVENT, friendlyName));
        }

        @Override
        public void serverState(int state) throws RemoteException {
            // Boxed so the state can travel as Message.obj; handleMessage unboxes it.
            Integer val=Integer.valueOf(state);
            // 3: server state event
            mHandler.sendMessage(mHandler.obtainMessage(UIEvents.SERVER_STATE_CHANGE, val));            
        }
        
    };
    
    protected ServiceConnection mConnection = new ServiceConnection() {
        // If disconnectService has already cleared mBound, the late connection is ignored and no
        // callback is registered.
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (mBound) {
                mService = IPersonalPortalActivity.Stub.asInterface(service);

                try {
                    mService.registerCallback(mCallback);
                    // 4: service connected event
                    mHandler.sendMessage(mHandler.obtainMessage(UIEvents.SERVICE_CONNECTED, null));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }            
            } else {
                Log.w(TAG, "Service has been unbounded, before connection was successful");
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            // With mBound cleared, a later disconnectService skips unbindService, and
            // connectService will bind again.
            mBound = false;
            // 5: service disconnected event
            mHandler.sendMessage(mHandler.obtainMessage(UIEvents.SERVICE_DISCONNECTED, null));
        }
    };
    
    /**
     * The no-argument constructor ties this handler to the looper of the thread that built this
     * object. Each case checks mServiceIntfc because the listener may have been cleared after the
     * message was queued.
     */
    protected Handler mHandler=new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UIEvents.NEW_INTERFACE_ADDRESS_EVENT: // interface address event
                if (mServiceIntfc!=null) { 
                    mServiceIntfc.onNewAddress((UIEvents.InterfaceAddressEvtPkg)msg.obj);
                }
                break;
                
            case UIEvents.SERVER_STATE_CHANGE: // server state event
                Integer val=(Integer)msg.obj;
                if (mServiceIntfc!=null) {
                    mServiceIntfc.onServerStateChange(val.intValue());
                }
                break;
                
            case UIEvents.SERVICE_CONNECTED: // service connected event
                if (mServiceIntfc!=null) { 
                    mServiceIntfc.onServiceConnected();
                }
                break;
                
            case UIEvents.SERVICE_DISCONNECTED: // service disconnected event
                if (mServiceIntfc!=null) { 
                    mServiceIntfc.onServiceDisconnected();
                }
                break;
                
            case UIEvents.NEW_RESOLVED_FRIENDLY_NAME_EVENT: // friendly name event
            	if (mServiceIntfc!=null) {
                    mServiceIntfc.onNewFriendlyName(((String)msg.obj));

                }
            default:
                super.handleMessage(msg);
            }
        }
    };
}
