/*
 * Binder contract for a single one-way callback, resolvedName(String), passed between processes.
 * Stub is the receiving side: a subclass implements resolvedName, and onTransact unpacks incoming
 * parcels and calls it. asInterface returns the local object when the binder lives in this
 * process, and otherwise wraps it in Proxy. Proxy writes the descriptor token and the string and
 * sends a one-way transaction. Both sides must agree on DESCRIPTOR and on the transaction code.
 */
package com.motorola.android.motophoneportal.androidui;

public interface IMDNSServiceCallback extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends android.os.Binder implements
            com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback {

        /**
         * Interface token written by Proxy and checked by enforceInterface; it is also the answer
         * to INTERFACE_TRANSACTION.
         */
        private static final java.lang.String DESCRIPTOR = "com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it and asInterface skips the proxy within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an
         * com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback
         * interface, generating a proxy if needed.
         */
        public static com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback asInterface(
                android.os.IBinder obj) {
            // A null binder gives a null interface rather than a proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = (android.os.IInterface) obj
                    .queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof
                    com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback) {
                return ((com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback) iin);
            }
            return new com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback.Stub.Proxy(
                    obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            switch (code) {
                // A descriptor query is answered with the token and needs no interface check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_resolvedName: {
                    // Throws SecurityException if the caller's token differs from DESCRIPTOR. No
                    // reply is written, because callers send this call one-way.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.resolvedName(_arg0);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements
                com.motorola.android.motophoneportal.androidui.IMDNSServiceCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void resolvedName(java.lang.String resolvedName)
                    throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(resolvedName);
                    // FLAG_ONEWAY makes transact return without waiting for the remote side to run
                    // resolvedName, so there is no reply parcel. The finally block recycles the
                    // request parcel even if transact throws.
                    mRemote.transact(Stub.TRANSACTION_resolvedName, _data, null,
                            android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * First method code after the reserved range; Proxy sends it and Stub dispatches on it, so
         * both must use this constant.
         */
        static final int TRANSACTION_resolvedName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void resolvedName(java.lang.String resolvedName) throws android.os.RemoteException;
}
