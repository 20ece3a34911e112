/*
 * Defines a Binder callback interface through which a remote side reports three events: the
 * network interface and address the server is serving on (with an SSL flag), a resolved friendly
 * name, and an integer server state. Callers get an implementation through Stub.asInterface. In
 * the same process that is the local Stub itself; otherwise it is a Proxy that packs each call
 * into a Parcel. Stub.onTransact unpacks those parcels and dispatches to the abstract methods, so
 * for each transaction code the Proxy's write order and the Stub's read order must match.
 */
package com.motorola.android.motophoneportal.androidui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPersonalPortalActivityCallback extends IInterface {
    public static abstract class Stub extends Binder implements IPersonalPortalActivityCallback {
        private static final String DESCRIPTOR = "com.motorola.android.motophoneportal.androidui.IPersonalPortalActivityCallback";
        /**
         * These codes must equal the literal codes the Proxy passes to transact (1, 2, 3);
         * changing one side without the other sends calls to the wrong method.
         */
        static final int TRANSACTION_resolvedFriendlyName = 2;
        static final int TRANSACTION_serverState = 3;
        static final int TRANSACTION_servingInterface = 1;

        private static class Proxy implements IPersonalPortalActivityCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.motorola.android.motophoneportal.androidui.IPersonalPortalActivityCallback";
            }

            /**
             * Sends a one-way call: flag 1 with a null reply parcel means the caller does not wait
             * and gets no result or remote exception back. The boolean travels as an int, 1 for
             * true and 0 for false.
             */
            public void servingInterface(String intfcName, String ip_addr, boolean ssl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.android.motophoneportal.androidui.IPersonalPortalActivityCallback");
                    _data.writeString(intfcName);
                    _data.writeString(ip_addr);
                    _data.writeInt(ssl ? 1 : 0);
                    this.mRemote.transact(1, _data, null, 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void resolvedFriendlyName(String friendlyName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.android.motophoneportal.androidui.IPersonalPortalActivityCallback");
                    _data.writeString(friendlyName);
                    this.mRemote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public void serverState(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.motorola.android.motophoneportal.androidui.IPersonalPortalActivityCallback");
                    _data.writeInt(state);
                    this.mRemote.transact(3, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Registers this object under DESCRIPTOR, so asInterface in the same process finds it
         * through queryLocalInterface instead of wrapping it in a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local implementation when the binder lives in
         * this process. Any other binder is wrapped in a new Proxy that forwards calls across
         * processes.
         */
        public static IPersonalPortalActivityCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IPersonalPortalActivityCallback)) {
                return new Proxy(obj);
            }
            return (IPersonalPortalActivityCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean _arg2;
            switch (code) {
                case TRANSACTION_servingInterface:
                    // enforceInterface checks the interface token the Proxy wrote first; the
                    // fields are then read in the exact order Proxy.servingInterface wrote them.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // Any nonzero int is treated as true, which matches the 1/0 encoding on the
                    // sending side.
                    if (data.readInt() != 0) {
                        _arg2 = true;
                    } else {
                        _arg2 = false;
                    }
                    servingInterface(_arg0, _arg1, _arg2);
                    return true;
                case TRANSACTION_resolvedFriendlyName:
                    data.enforceInterface(DESCRIPTOR);
                    resolvedFriendlyName(data.readString());
                    return true;
                case TRANSACTION_serverState:
                    data.enforceInterface(DESCRIPTOR);
                    serverState(data.readInt());
                    return true;
                // Answers a descriptor query by writing DESCRIPTOR into the reply, without calling
                // any callback method.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Unknown codes fall back to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void resolvedFriendlyName(String friendlyName) throws RemoteException;

    void serverState(int state) throws RemoteException;

    void servingInterface(String intfcName, String ipAddr, boolean ssl) throws RemoteException;
}
