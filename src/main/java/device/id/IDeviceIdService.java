/*
 * Binder interface for asking a remote service for a device id under a fixed descriptor.
 * Stub.asInterface turns an IBinder into an IDeviceIdService: a same-process object is returned
 * directly, and anything else is wrapped in Proxy2. Proxy2.getDeviceId sends transaction code 1
 * and reads back a string.
 */
package device.id;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {

    String getDeviceId() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdService {

        public static IDeviceIdService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }

            // queryLocalInterface is non-null only for a binder in this process registered under
            // the same descriptor; remote binders go to the proxy.
            IInterface localInterface = iBinder.queryLocalInterface("com.zui.deviceidservice.IDeviceidInterface");
            if (localInterface != null && localInterface instanceof IDeviceIdService) {
                return (IDeviceIdService) localInterface;
            } else {
                return new Proxy2(iBinder);
            }
        }

        public static IDeviceIdService getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        private static class Proxy2 implements IDeviceIdService {
            public static IDeviceIdService sDefaultImpl;
            private IBinder remote;

            Proxy2(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public String getDeviceId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    // A false return from transact means the call was not handled. Only then, and
                    // only if sDefaultImpl has been set, is the call passed to it.
                    if (!this.remote.transact(1, data, reply, 0)
                            && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDeviceId();
                    }
                    // readException rethrows any exception the remote side wrote into the reply,
                    // before the string is read.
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
    }
}
