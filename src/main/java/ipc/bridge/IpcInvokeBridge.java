/*
 * Defines a Binder interface that passes an optional Bundle and a string to another process,
 * either one-way with a callback binder or as a blocking call that returns a Bundle. Stub is the
 * receiving side: it decodes each transaction in onTransact and dispatches to the abstract
 * methods. Proxy is the sending side and writes arguments in exactly the order onTransact reads
 * them. Code 1 means invokeWithCallback and code 2 means invokeSync on both sides.
 */
package ipc.bridge;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IpcInvokeBridge extends IInterface {

    public static abstract class Stub extends Binder implements IpcInvokeBridge {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both ends must use this exact string.
         */
        private static final String DESCRIPTOR = "cc.suitalk.ipcinvoker.aidl.AIDL_IPCInvokeBridge";

        private static class Proxy implements IpcInvokeBridge {
            /**
             * Fallback consulted only when transact returns false; it is read through
             * getDefaultImpl.
             */
            public static IpcInvokeBridge sDefaultImpl;

            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void invokeWithCallback(Bundle bundle, String str, IpcInvokeCallback ipcInvokeCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A leading 1 or 0 marks whether a Bundle follows, so null can be sent;
                    // onTransact reads this marker before unparceling.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(str);
                    IBinder iBinder = null;
                    if (ipcInvokeCallback != null) {
                        iBinder = ipcInvokeCallback.asBinder();
                    }
                    data.writeStrongBinder(iBinder);
                    // FLAG_ONEWAY with a null reply means the caller does not wait for the remote
                    // to run. The call is redirected to a default implementation only if transact
                    // returns false and one exists.
                    if (this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().invokeWithCallback(bundle, str, ipcInvokeCallback);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public Bundle invokeSync(Bundle bundle, String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(str);
                    // This call is blocking, with flags 0 and a reply Parcel; the default
                    // implementation is used only if transact returns false.
                    if (!this.mRemote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().invokeSync(bundle, str);
                    }
                    // This read must come first because the receiver writes an exception header
                    // before the result; it rethrows an exception raised on the remote side.
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder belongs to this process, which skips
         * parceling, and a Proxy otherwise; a null binder gives null.
         */
        public static IpcInvokeBridge asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IpcInvokeBridge)) {
                return new Proxy(iBinder);
            }
            return (IpcInvokeBridge) queryLocalInterface;
        }

        public static IpcInvokeBridge getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.INTERFACE_TRANSACTION) {
                Bundle bundle = null;
                if (code != 1) {
                    if (code != 2) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    // The string is read after the optional Bundle, matching the order Proxy wrote
                    // them; swapping the reads would corrupt both values.
                    Bundle result = invokeSync(bundle, data.readString());
                    reply.writeNoException();
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                if (data.readInt() != 0) {
                    bundle = Bundle.CREATOR.createFromParcel(data);
                }
                // No reply is written for code 1 because the caller sent it one-way. The callback
                // binder, read last, is wrapped back into an IpcInvokeCallback, or null if none
                // was sent.
                invokeWithCallback(bundle, data.readString(), IpcInvokeCallback.Stub.asInterface(data.readStrongBinder()));
                return true;
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    void invokeWithCallback(Bundle bundle, String str, IpcInvokeCallback ipcInvokeCallback) throws RemoteException;

    Bundle invokeSync(Bundle bundle, String str) throws RemoteException;
}
