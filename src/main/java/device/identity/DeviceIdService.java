/*
 * Binder client for a remote service that returns a device id string. asInterface hands back the
 * in-process implementation when the binder has one, otherwise a Proxy that sends getDeviceId as
 * transaction code 1 and reads the reply. If transact returns false and a default implementation
 * is set, the call goes to it instead.
 */
package device.identity;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdService extends IInterface {

    public static abstract class Stub extends Binder implements  DeviceIdService {

        private static class Proxy implements  DeviceIdService {
            public static DeviceIdService sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public String getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor the service checks, or the call is
                    // rejected.
                    data.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    if (!this.remote.transact(1, data, reply, 0) && 
                        Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDeviceId();
                    }
                    // Rethrows any exception the service wrote into the reply before the string is
                    // read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }
        }

        public static  DeviceIdService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Non-null only when this binder lives in the same process with this descriptor.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.samsung.android.deviceidservice.IDeviceIdService");
            if (queryLocalInterface != null && queryLocalInterface instanceof  DeviceIdService) {
                return ( DeviceIdService) queryLocalInterface;
            }
            return new Stub.Proxy(iBinder);
        }

        public static  DeviceIdService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    String getDeviceId() throws RemoteException;
}
