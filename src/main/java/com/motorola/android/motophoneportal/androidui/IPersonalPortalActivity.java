/*
 * Binder plumbing for the eleven calls the screens make on the portal service: registering a
 * callback, starting and stopping the server, and asking for its state, addresses, SSL use, access
 * point and advertised name. Stub.asInterface gives a caller either the service's own Stub or a
 * Proxy. The Proxy's call() sends the token, an optional callback binder and an optional int
 * index, then returns the reply parcel, which readString or readBoolean reads and recycles.
 * Stub.onTransact checks the code range, checks the token once, then calls the abstract method and
 * writes its result after the exception header.
 */
package com.motorola.android.motophoneportal.androidui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls the screens make on PersonalPortalService. Every call waits for the service's reply.
 */
public interface IPersonalPortalActivity extends IInterface {
    public static abstract class Stub extends Binder implements IPersonalPortalActivity {
        /**
         * Every request starts with this token, and enforceInterface in onTransact throws when the
         * token does not match.
         */
        private static final String DESCRIPTOR = "com.motorola.android.motophoneportal.androidui.IPersonalPortalActivity";
        /**
         * Codes must match the numbers the Proxy passes to transact() and the cases in
         * onTransact().
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;
        static final int TRANSACTION_startserver = 3;
        static final int TRANSACTION_stopserver = 4;
        static final int TRANSACTION_serverstarted = 5;
        static final int TRANSACTION_serverIntfc = 6;
        static final int TRANSACTION_serverAddress = 7;
        /**
         * getAddress is the only call that carries an int argument.
         */
        static final int TRANSACTION_getAddress = 8;
        static final int TRANSACTION_isIntfcSSL = 9;
        static final int TRANSACTION_getWiFiAccessPoint = 10;
        /**
         * This is the highest code, and onTransact uses it as the upper bound of its range check,
         * so a new call needs a higher code and a raised bound.
         */
        static final int TRANSACTION_getResolvedFriendlyName = 11;

        private static class Proxy implements IPersonalPortalActivity {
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
             * Sends one call and returns the reply parcel, positioned after the exception header.
             * The caller reads the result and recycles the reply.
             */
            private Parcel call(int code, IInterface cb, int idx, boolean hasIdx) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (cb != null) {
                        _data.writeStrongBinder(cb.asBinder());
                    }
                    // hasIdx tells a real index of 0 apart from no index at all. Only getAddress
                    // passes true, writing the int that onTransact reads with readInt.
                    if (hasIdx) {
                        _data.writeInt(idx);
                    }
                    // Flags 0 makes the caller block until the service replies.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply; the result follows
                    // this header.
                    _reply.readException();
                } catch (RemoteException e) {
                    // On a RemoteException the reply is recycled here, because no caller will
                    // receive it; on success the caller owns the reply.
                    _reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is no longer needed once transact has returned or thrown.
                    _data.recycle();
                }
                return _reply;
            }

            public void registerCallback(IPersonalPortalActivityCallback cb) throws RemoteException {
                // Void calls need only the exception check, so the reply is recycled at once.
                call(TRANSACTION_registerCallback, cb, 0, false).recycle();
            }

            public void unregisterCallback(IPersonalPortalActivityCallback cb) throws RemoteException {
                call(TRANSACTION_unregisterCallback, cb, 0, false).recycle();
            }

            public void startserver() throws RemoteException {
                call(TRANSACTION_startserver, null, 0, false).recycle();
            }

            public void stopserver() throws RemoteException {
                call(TRANSACTION_stopserver, null, 0, false).recycle();
            }

            public boolean serverstarted() throws RemoteException {
                // Booleans travel as the ints 1 or 0 that onTransact writes.
                return readBoolean(call(TRANSACTION_serverstarted, null, 0, false));
            }

            public String serverIntfc() throws RemoteException {
                return readString(call(TRANSACTION_serverIntfc, null, 0, false));
            }

            public String serverAddress() throws RemoteException {
                return readString(call(TRANSACTION_serverAddress, null, 0, false));
            }

            public String getAddress(int idx) throws RemoteException {
                return readString(call(TRANSACTION_getAddress, null, idx, true));
            }

            public boolean isIntfcSSL() throws RemoteException {
                return readBoolean(call(TRANSACTION_isIntfcSSL, null, 0, false));
            }

            public String getWiFiAccessPoint() throws RemoteException {
                return readString(call(TRANSACTION_getWiFiAccessPoint, null, 0, false));
            }

            public String getResolvedFriendlyName() throws RemoteException {
                return readString(call(TRANSACTION_getResolvedFriendlyName, null, 0, false));
            }

            /**
             * Reads the single result and recycles the reply, even if reading throws.
             */
            private static String readString(Parcel reply) {
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private static boolean readBoolean(Parcel reply) {
                try {
                    // Any nonzero int counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. A binder from this process comes back as its own object,
         * so no parceling happens. Any other binder is wrapped in a Proxy.
         */
        public static IPersonalPortalActivity asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IPersonalPortalActivity)) {
                return new Proxy(obj);
            }
            return (IPersonalPortalActivity) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The standard Binder query for the interface name is answered before the token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 11 go to Binder's own handling, so the single enforceInterface
            // below runs only for this interface's calls.
            if (code < TRANSACTION_registerCallback || code > TRANSACTION_getResolvedFriendlyName) {
                return super.onTransact(code, data, reply, flags);
            }
            // This one token check covers every case below.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_registerCallback:
                    // A null binder comes through asInterface as null and reaches registerCallback
                    // as is.
                    registerCallback(IPersonalPortalActivityCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterCallback:
                    unregisterCallback(IPersonalPortalActivityCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_startserver:
                    startserver();
                    reply.writeNoException();
                    break;
                case TRANSACTION_stopserver:
                    stopserver();
                    reply.writeNoException();
                    break;
                case TRANSACTION_serverstarted:
                    boolean started = serverstarted();
                    reply.writeNoException();
                    // Written as 1 or 0 for readBoolean in the Proxy.
                    reply.writeInt(started ? 1 : 0);
                    break;
                case TRANSACTION_serverIntfc:
                    String intfc = serverIntfc();
                    reply.writeNoException();
                    reply.writeString(intfc);
                    break;
                case TRANSACTION_serverAddress:
                    String addr = serverAddress();
                    reply.writeNoException();
                    reply.writeString(addr);
                    break;
                case TRANSACTION_getAddress:
                    // The index is the one int the Proxy wrote after the token.
                    String idxAddr = getAddress(data.readInt());
                    reply.writeNoException();
                    reply.writeString(idxAddr);
                    break;
                case TRANSACTION_isIntfcSSL:
                    boolean ssl = isIntfcSSL();
                    reply.writeNoException();
                    reply.writeInt(ssl ? 1 : 0);
                    break;
                case TRANSACTION_getWiFiAccessPoint:
                    String ap = getWiFiAccessPoint();
                    reply.writeNoException();
                    reply.writeString(ap);
                    break;
                // The range check leaves only code 11 here, so default serves
                // getResolvedFriendlyName. A new code inside the range would also land here unless
                // it gets its own case.
                default:
                    String name = getResolvedFriendlyName();
                    reply.writeNoException();
                    reply.writeString(name);
                    break;
            }
            // Every code that passed the range check has been handled by this point.
            return true;
        }
    }

    void registerCallback(IPersonalPortalActivityCallback cb) throws RemoteException;

    void unregisterCallback(IPersonalPortalActivityCallback cb) throws RemoteException;

    void startserver() throws RemoteException;

    void stopserver() throws RemoteException;

    boolean serverstarted() throws RemoteException;

    String serverIntfc() throws RemoteException;

    String serverAddress() throws RemoteException;

    String getAddress(int idx) throws RemoteException;

    boolean isIntfcSSL() throws RemoteException;

    String getWiFiAccessPoint() throws RemoteException;

    String getResolvedFriendlyName() throws RemoteException;
}
