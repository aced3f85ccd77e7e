/*
 * Binder glue for a single call. asInterface returns the Stub itself when the service lives in
 * this process; otherwise it returns a Proxy that marshals getOaid into a transaction, which the
 * remote Stub's onTransact unpacks and answers. Both sides must agree on the descriptor and the
 * transaction code.
 */
package hms;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Huawei open-device-id service as its AIDL describes it (bound with action
 * "com.uodis.opendevice.OPENIDS_SERVICE"): getOaid() answers the device's OAID.
 */
public interface OpenIdsService extends IInterface {

    String getOaid() throws RemoteException;

    abstract class Stub extends Binder implements OpenIdsService {
        /**
         * Must equal the remote service's interface name, because it is written as the token of
         * each call and checked on receipt.
         */
        private static final String DESCRIPTOR = "com.uodis.opendevice.aidl.OpenDeviceIdentifierService";
        static final int TRANSACTION_GET_OAID = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface finds it and
            // same-process callers skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local Stub in the same process, else a Proxy over the binder; null for a null binder.
         */
        public static OpenIdsService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof OpenIdsService) {
                return (OpenIdsService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == TRANSACTION_GET_OAID) {
                // Rejects a parcel whose interface token, as written by the Proxy, does not match
                // the descriptor.
                data.enforceInterface(DESCRIPTOR);
                String result = getOaid();
                // The no-exception marker must come before the result because the Proxy calls
                // readException before readString.
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements OpenIdsService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getOaid() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_GET_OAID, data, reply, 0);
                    reply.readException();
                    // Reads in the same order onTransact writes; readException rethrows an
                    // exception reported by the service.
                    return reply.readString();
                } finally {
                    // Both parcels go back to the pool on every path, including a failed transact.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
