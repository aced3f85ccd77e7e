/*
 * Binder contract for one notification with no arguments and no result, asking that the multicast
 * group list be refreshed. Stub dispatches transaction 1 to the local OnRefreshMulticastGroupList
 * and writes an empty success reply. Proxy sends only the interface token, waits for that reply,
 * and rethrows any exception the remote recorded. As in the other binder contracts here,
 * asInterface avoids a proxy within one process, and a default implementation registered once
 * answers when transact returns false.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OnRefreshGroupInfoList extends IInterface {
    public void OnRefreshMulticastGroupList() throws RemoteException;

    public static abstract class Stub extends Binder implements OnRefreshGroupInfoList {
        private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.OnRefreshGroupInfoList";
        /**
         * This code must match on both sides.
         */
        static final int TRANSACTION_OnRefreshMulticastGroupList = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an xmg.mobilebase.basiccomponent.titan.aidl.OnRefreshGroupInfoList interface,
         * generating a proxy if needed.
         */
        public static OnRefreshGroupInfoList asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            // A binder from the same process resolves to the local object, so the call runs
            // directly without parcels.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof OnRefreshGroupInfoList))) {
                return ((OnRefreshGroupInfoList) iin);
            }
            return new OnRefreshGroupInfoList.Stub.Proxy(binder);
        }

        public static OnRefreshGroupInfoList getDefaultImpl() {
            return OnRefreshGroupInfoList.Stub.Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(OnRefreshGroupInfoList impl) {
            if (OnRefreshGroupInfoList.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                OnRefreshGroupInfoList.Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_OnRefreshMulticastGroupList: {
                    // Only the token is checked, because the call carries no arguments.
                    data.enforceInterface(DESCRIPTOR);
                    this.OnRefreshMulticastGroupList();
                    // The success header is still written so that Proxy's readException finds it
                    // even though there is no result.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes, including those not defined here, fall through to Binder's own
            // handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OnRefreshGroupInfoList {
            /**
             * Shared by all proxies of this interface and set at most once through setDefaultImpl.
             */
            public static OnRefreshGroupInfoList sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void OnRefreshMulticastGroupList() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call that returns after the remote method
                    // finishes, so remote exceptions can be reported.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_OnRefreshMulticastGroupList, _data, _reply, 0);
                    // When the remote did not handle the code, the registered default gets the
                    // notification instead, if there is one.
                    if (!_status && OnRefreshGroupInfoList.Stub.getDefaultImpl() != null) {
                        OnRefreshGroupInfoList.Stub.getDefaultImpl().OnRefreshMulticastGroupList();
                        return;
                    }
                    _reply.readException();
                } finally {
                    // Parcels are recycled on every exit path, including the fallback return and
                    // thrown exceptions.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Implementation that ignores the notification and has no backing binder.
     */
    class Default implements OnRefreshGroupInfoList {
        @Override
        public void OnRefreshMulticastGroupList() {}

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
