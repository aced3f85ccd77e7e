/*
 * Binder interface through which the decoder service pushes a status and error code to the client.
 * Stub is the receiving side: incoming calls arrive in onTransact, which unpacks the two ints and
 * calls the subclass's onStatusCallBack. Proxy is the sending side over a remote IBinder; it
 * writes the interface token and the ints in the same order Stub reads them. asInterface picks
 * between the two, and Default does nothing.
 */
package com.brivavio.decoder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    void onStatusCallBack(int status, int errCode) throws RemoteException;

    abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "com.brivavio.decoder.ICallback";

        static final int TRANSACTION_onStatusCallBack = 1;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object, so within
            // one process asInterface skips the proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A local object is used directly; any other binder is wrapped in a Proxy that
                // marshals each call.
                return (ICallback) (iin != null && iin instanceof ICallback
                        ? (ICallback) iin : new Stub.Proxy(obj));
            }
        }

        /**
         * The default implementation can be set once: a second set throws, and null is refused
         * with false.
         */
        public static boolean setDefaultImpl(ICallback impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static ICallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the Binder query for which interface descriptor this binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onStatusCallBack:
                    // enforceInterface throws SecurityException if the caller's token does not
                    // match DESCRIPTOR; the ints are then read in the order Proxy writes them,
                    // status first and errCode second.
                    data.enforceInterface(DESCRIPTOR);
                    int status = data.readInt();
                    int errCode = data.readInt();
                    this.onStatusCallBack(status, errCode);
                    reply.writeNoException();
                    return true;
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallback {
            private IBinder mRemote;
            public static ICallback sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public void onStatusCallBack(int status, int errCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(status);
                    _data.writeInt(errCode);
                    // Flags 0 makes the call synchronous, waiting for the reply; false means the
                    // remote side did not handle the code, and then a set default implementation
                    // runs locally instead.
                    boolean _status = mRemote.transact(TRANSACTION_onStatusCallBack, _data, _reply, 0);
                    if (!_status && ICallback.Stub.getDefaultImpl() != null) {
                        ICallback.Stub.getDefaultImpl().onStatusCallBack(status, errCode);
                        return;
                    }
                    // Rethrows any exception that the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels return to the pool whether the call returned, fell back or
                    // threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    class Default implements ICallback {
        @Override
        public void onStatusCallBack(int status, int errCode) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
