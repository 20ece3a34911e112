/*
 * Binder plumbing for the five calls on the mDNS advertising service. A caller turns the service's
 * IBinder into an IMDNSService with Stub.asInterface, which gives a Proxy when the service lives
 * in another process. The Proxy writes the interface token and the arguments into a parcel, sends
 * it under a numbered code and reads back the exception header and any string result. On the
 * service side Stub.onTransact checks the token, reads the arguments in the same order and calls
 * the matching abstract method that the service implements.
 */
package com.motorola.android.motophoneportal.androidui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls PersonalPortalService makes on MDNSService, which advertises the friendly name and
 * reports the name it got through IMDNSServiceCallback.
 */
public interface IMDNSService extends IInterface {
    public static abstract class Stub extends Binder implements IMDNSService {
        /**
         * Every request starts with this token, and enforceInterface in onTransact throws when the
         * token does not match, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.motorola.android.motophoneportal.androidui.IMDNSService";
        /**
         * These codes must match between the Proxy's call() and the cases in onTransact, or a call
         * reaches the wrong method.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_startService = 3;
        static final int TRANSACTION_stopService = 4;
        static final int TRANSACTION_getResolvedFriendlyName = 5;

        private static class Proxy implements IMDNSService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Sends one call; the data parcel holds the token, then the given binder or strings.
             * Returns the reply's string, or null when there is none.
             */
            private String call(int code, IInterface cb, String... args) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the two callback calls pass a binder; the other calls write only
                    // strings, which is what onTransact reads for them.
                    if (cb != null) {
                        _data.writeStrongBinder(cb.asBinder());
                    }
                    for (String arg : args) {
                        _data.writeString(arg);
                    }
                    // Flags 0 makes this a two-way call, so the caller blocks until the service
                    // replies.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows any exception the service wrote into the reply, before any result
                    // is read.
                    _reply.readException();
                    // A void call leaves only the exception header, so nothing is left to read and
                    // null comes back; for getResolvedFriendlyName the string follows the header.
                    return _reply.dataAvail() > 0 ? _reply.readString() : null;
                } finally {
                    // Both parcels come from the pool and go back to it here, also when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void registerCallback(IMDNSServiceCallback cb) throws RemoteException {
                call(TRANSACTION_registerCallback, cb);
            }

            public void unregisterCallback(IMDNSServiceCallback cb) throws RemoteException {
                call(TRANSACTION_unregisterCallback, cb);
            }

            public void startService(String ipAddr, String friendlyName) throws RemoteException {
                // ipAddr is written before friendlyName, the order in which onTransact reads them.
                call(TRANSACTION_startService, null, ipAddr, friendlyName);
            }

            public void stopService() throws RemoteException {
                call(TRANSACTION_stopService, null);
            }

            public String getResolvedFriendlyName() throws RemoteException {
                return call(TRANSACTION_getResolvedFriendlyName, null);
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it returns the
            // object itself.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMDNSService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from this process hands back its own Stub, so its calls skip parceling; a
            // binder from another process is wrapped in a Proxy.
            if (iin == null || !(iin instanceof IMDNSService)) {
                return new Proxy(obj);
            }
            return (IMDNSService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The standard Binder query for the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder from the caller comes through asInterface as null and reaches
                    // registerCallback as is.
                    registerCallback(IMDNSServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterCallback:
                    data.enforceInterface(DESCRIPTOR);
                    unregisterCallback(IMDNSServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startService:
                    data.enforceInterface(DESCRIPTOR);
                    // Reading into a local first takes ipAddr before friendlyName, matching the
                    // order the Proxy writes them.
                    String ipAddr = data.readString();
                    startService(ipAddr, data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopService:
                    data.enforceInterface(DESCRIPTOR);
                    stopService();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getResolvedFriendlyName:
                    data.enforceInterface(DESCRIPTOR);
                    String name = getResolvedFriendlyName();
                    reply.writeNoException();
                    // The result is written after the exception header, where the Proxy's call()
                    // looks for it.
                    reply.writeString(name);
                    return true;
                default:
                    // Codes outside this interface go to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void registerCallback(IMDNSServiceCallback cb) throws RemoteException;

    void unregisterCallback(IMDNSServiceCallback cb) throws RemoteException;

    void startService(String ipAddr, String friendlyName) throws RemoteException;

    void stopService() throws RemoteException;

    String getResolvedFriendlyName() throws RemoteException;
}
