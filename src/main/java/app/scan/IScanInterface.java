/*
 * Declares a Binder interface for a scan service: reading its version, starting and stopping scans
 * by id, enabling, setting options, submitting a map, reading stats and registering an
 * IScanCallback. On the client side Stub.asInterface wraps a remote binder in Proxy. Proxy's
 * methods marshal arguments into a Parcel, send them with a synchronous transact under a
 * per-method code, and unmarshal the reply. When transact returns false and a default
 * implementation is set, the call is forwarded there instead. Parcels are obtained per call and
 * recycled in finally on every path.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

public interface IScanInterface extends IInterface {

    int version() throws RemoteException;

    void startScan(String scanId) throws RemoteException;

    void setEnabled(boolean enabled) throws RemoteException;

    void stopScan(String scanId) throws RemoteException;

    boolean submitData(Map data) throws RemoteException;

    Map getStats() throws RemoteException;

    void registerCallback(IScanCallback callback) throws RemoteException;

    void setOption(int key, String value) throws RemoteException;

    // Binder on Server, Proxy on Client
    abstract class Stub extends Binder implements IScanInterface {

        /**
         * Null gives null, and an IScanInterface found locally under the descriptor is returned as
         * is. Any other binder is wrapped in a new Proxy.
         */
        public static IScanInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.melvetor.bg.scani.IScanInterface");
            return ((iInterface != null) && (iInterface instanceof IScanInterface)) ? (IScanInterface) iInterface : new Proxy(obj);
        }

        /**
         * Exposes Proxy.defaultImpl, which stays null until something assigns it, so the fallback
         * branches in Proxy are skipped while it is unset.
         */
        public static IScanInterface getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        private static class Proxy implements IScanInterface {
            /**
             * Shared by all Proxy instances as a static fallback target.
             */
            public static IScanInterface defaultImpl;
            /**
             * Remote binder that every transact goes through.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int version() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    // Writing the interface token first lets the receiving side verify the
                    // descriptor before reading any arguments.
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    boolean _status = this.remote.transact(Stub.TRANSACTION_VERSION, _data, _reply, 0);
                    // A false status means the transaction was not handled. When a default
                    // implementation is present, its value is returned instead of reading the
                    // reply.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().version();
                    }
                    // readException rethrows an exception reported by the remote side before the
                    // int result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    // Recycling returns both parcels to the pool, so neither may be used after
                    // this point.
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void startScan(String scanId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    // writeString accepts a null id, which is sent as a null string.
                    _data.writeString(scanId);
                    boolean ret = this.remote.transact(Stub.TRANSACTION_START_SCAN, _data, _reply, 0);
                    if (!ret && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().startScan(scanId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    // The boolean travels as an int: 1 for true and 0 for false.
                    _data.writeInt(enabled ? 1 : 0);
                    boolean ret = this.remote.transact(Stub.TRANSACTION_SET_ENABLED, _data, _reply, 0);
                    if (!ret && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setEnabled(enabled);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopScan(String scanId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    _data.writeString(scanId);
                    boolean ret = this.remote.transact(Stub.TRANSACTION_STOP_SCAN, _data, _reply, 0);
                    if (!ret && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().stopScan(scanId);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean submitData(Map data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    // writeMap serializes the raw Map, so its keys and values must be types Parcel
                    // can write, or writing throws.
                    _data.writeMap(data);
                    boolean _status = this.remote.transact(Stub.TRANSACTION_SUBMIT_DATA, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().submitData(data);
                    }
                    _reply.readException();
                    // The reply holds an int status, read as true when nonzero, followed by a map.
                    // That map is read to consume it, but only the boolean is returned.
                    _result = _reply.readInt() != 0;
                    _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void setOption(int key, String value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    _data.writeInt(key);
                    // The key goes first and the value second, the order in which the receiver
                    // must read them.
                    _data.writeString(value);
                    boolean ret = this.remote.transact(Stub.TRANSACTION_SET_OPTION, _data, _reply, 0);
                    if (!ret && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setOption(key, value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public Map getStats() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Map _result;
                try {
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    boolean _status = this.remote.transact(Stub.TRANSACTION_GET_STATS, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getStats();
                    }
                    _reply.readException();
                    // Values in the returned HashMap are unparceled with the Proxy class's own
                    // class loader.
                    _result = _reply.readHashMap(getClass().getClassLoader());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerCallback(IScanCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.melvetor.bg.scani.IScanInterface");
                    // The callback travels as its binder, or null when no callback is given, so
                    // the service can call back through IScanCallback across processes.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    boolean ret = this.remote.transact(Stub.TRANSACTION_REGISTER_CALLBACK, _data, _reply, 0);
                    if (!ret && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and must match the serving side's
         * numbering. For example, SUBMIT_DATA is offset 8, so it is 1 + 8 = 9, since
         * FIRST_CALL_TRANSACTION is 1. Offsets 3 and 6 are not assigned here.
         */
        static final int TRANSACTION_START_SCAN = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_SET_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_SET_OPTION = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_VERSION = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_SUBMIT_DATA = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_STOP_SCAN = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_GET_STATS = IBinder.FIRST_CALL_TRANSACTION + 7;
    }
}
