/*
 * Defines a one-way Binder callback that carries an optional Bundle to an onError handler in
 * another process. Stub decodes transaction code 1 and calls the abstract onError. Proxy is
 * returned by asInterface for a binder in another process, and it writes the Bundle behind a 1 or
 * 0 presence marker so that null can be sent.
 */
package ipc.bridge;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IpcInvokeCallback extends IInterface {

    public static abstract class Stub extends Binder implements IpcInvokeCallback {
        private static final String DESCRIPTOR = "cc.suitalk.ipcinvoker.aidl.AIDL_IPCInvokeCallback";

        private static class Proxy implements IpcInvokeCallback {
            public static IpcInvokeCallback sDefaultImpl;

            private IBinder mRemote;

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onError(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The call is one-way, so the sender never learns whether onError ran; the
                    // default implementation is tried only when transact returns false.
                    if (this.mRemote.transact(1, data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                        return;
                    }
                    Stub.getDefaultImpl().onError(bundle);
                } finally {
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

        public static IpcInvokeCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A binder from this process returns the local Stub directly, so onError runs as a
            // plain method call on the caller's thread with no parceling.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IpcInvokeCallback)) {
                return new Proxy(iBinder);
            }
            return (IpcInvokeCallback) queryLocalInterface;
        }

        public static IpcInvokeCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION reports the descriptor; any code other than 1 goes to Binder's
            // default handling.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // The token Proxy wrote first is checked before the presence marker and the Bundle
                // are read.
                data.enforceInterface(DESCRIPTOR);
                onError(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                return true;
            }
        }
    }

    void onError(Bundle bundle) throws RemoteException;
}
