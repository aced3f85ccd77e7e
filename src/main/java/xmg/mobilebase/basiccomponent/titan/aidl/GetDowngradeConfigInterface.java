/*
 * Binder IPC contract with one call that returns a TitanDowngradeConfig or null. Stub is the
 * receiving side: onTransact checks the interface token, calls the local implementation, and
 * writes a presence flag followed by the parcelled config. Proxy is the calling side: it writes
 * the token, sends the transaction, and reads the flag and config back in that same order.
 * asInterface hands out the local object when caller and implementation share a process, and a
 * Proxy otherwise. A process-wide default implementation can be registered once and is used when
 * transact returns false.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface GetDowngradeConfigInterface extends IInterface {
    TitanDowngradeConfig GetDowngradeConfig() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface {
        private static final java.lang.String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface";
        /**
         * Both sides must use the same code for this call.
         */
        static final int TRANSACTION_GetDowngradeConfig = 1;

        public Stub() {
            // Attaching registers this object under the descriptor, so queryLocalInterface can
            // return it directly to callers in the same process.
            this.attachInterface(this, "xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface");
        }

        public static xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                android.os.IInterface iin = obj.queryLocalInterface("xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface");
                // A local match is used as is, with no parcelling. Any other binder is wrapped in
                // a Proxy that marshals each call.
                return (iin != null && iin instanceof xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface) ? (xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface) iin : new xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface.Stub.Proxy(obj);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_GetDowngradeConfig: {
                    // Rejects parcels whose interface token differs from DESCRIPTOR, which is the
                    // token Proxy writes first.
                    data.enforceInterface(DESCRIPTOR);
                    xmg.mobilebase.basiccomponent.titan.aidl.TitanDowngradeConfig _result = this.GetDowngradeConfig();
                    reply.writeNoException();
                    // The 1/0 flag lets a null result cross the process boundary. Proxy reads this
                    // flag before deciding whether to unparcel.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default: {
                    // Codes this interface does not define go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface {
            /**
             * Shared by every Proxy of this interface and set only through setDefaultImpl.
             */
            public static xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface sDefaultImpl;
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public xmg.mobilebase.basiccomponent.titan.aidl.TitanDowngradeConfig GetDowngradeConfig() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                xmg.mobilebase.basiccomponent.titan.aidl.TitanDowngradeConfig _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_GetDowngradeConfig, _data, _reply, 0);
                    // A false status means the remote did not handle the code. In that case the
                    // registered default answers instead, if there is one. Otherwise reading
                    // continues from the reply.
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().GetDowngradeConfig();
                    }
                    // Rethrows any exception the remote side wrote before the result is read.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = xmg.mobilebase.basiccomponent.titan.aidl.TitanDowngradeConfig.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    // Recycling in finally returns both parcels to the pool, whether the call
                    // returns, falls back or throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        public static boolean setDefaultImpl(xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                // A second registration is refused with an exception. A null impl is ignored and
                // returns false.
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static xmg.mobilebase.basiccomponent.titan.aidl.GetDowngradeConfigInterface getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation that returns null both for the config and for its binder.
     */
    class Default implements GetDowngradeConfigInterface {
        @Override
        public TitanDowngradeConfig GetDowngradeConfig() {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
