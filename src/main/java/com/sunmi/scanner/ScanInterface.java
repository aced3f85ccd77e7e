/*
 * Client side of the scanner service's Binder interface. asInterface turns the IBinder from a
 * service connection into a ScanInterface: it returns the local object if one is attached under
 * the descriptor, and otherwise a Proxy2. The proxy writes the interface token, the arguments and,
 * for subscribe, the callback binder. It sends transaction 17 or 18, rethrows any remote exception
 * and returns the int reply.
 */
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 自定义的{@link android.os.IInterface},也叫AIDL,不具体实现监听,请通过{@link ScannerManager}调用
 * 请勿随意修改本文件
 */

public interface ScanInterface extends IInterface {
    int subscribe(String data, DataCallback callback) throws RemoteException;
    int unsubscribe(String data) throws RemoteException;
    abstract class Stub extends Binder implements ScanInterface {
        /**
         * Returns null for a null binder, so callers must treat a null result as no service.
         */
        public static ScanInterface asInterface(IBinder service) {
            if ((service == null)) {
                return null;
            }
            // A non-null local interface only exists when the binder object sits in this process
            // and was attached under this exact descriptor.
            IInterface iin = service.queryLocalInterface("com.sunmi.scanner.IScanInterface");
            if (((iin != null) && (iin instanceof ScanInterface))) {
                return ((ScanInterface) iin);
            }
            return new Proxy2(service);
        }
        /**
         * sDefaultImpl is public and static, so it stays null until some code assigns it. While it
         * is null, failed transactions are not redirected.
         */
        public static ScanInterface getDefaultImpl() {
            return Proxy2.sDefaultImpl;
        }

        private static class Proxy2 implements ScanInterface {
            public static ScanInterface sDefaultImpl;
            private IBinder remote;
            Proxy2(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public int subscribe(String data, DataCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.sunmi.scanner.IScanInterface");
                    _data.writeString(data);
                    // Sends the callback as a binder so the service can later transact on
                    // DataCallback.Stub. A null callback is written as a null binder.
                    _data.writeStrongBinder(((callback != null) ? callback.asBinder() : null));
                    // Code 17 must match the code the service assigns to subscribe. With flag 0
                    // the call is synchronous and waits for the reply.
                    boolean _status = remote.transact(17, _data, _reply, 0);
                    // A false status means the remote did not handle the code. Only then, and only
                    // if a default implementation exists, is the call delegated to it.
                    if ((!_status && (ScanInterface.Stub.getDefaultImpl() != null))) {
                        return ScanInterface.Stub.getDefaultImpl().subscribe(data, callback);
                    }
                    // Rethrows any exception the service wrote into the reply before the int
                    // result is read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int unsubscribe(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken("com.sunmi.scanner.IScanInterface");
                    _data.writeString(data);
                    // Code 18 must match the service's unsubscribe code. The fallback and
                    // exception handling are the same as in subscribe.
                    boolean _status = remote.transact(18, _data, _reply, 0);
                    if ((!_status && (ScanInterface.Stub.getDefaultImpl() != null))) {
                        return ScanInterface.Stub.getDefaultImpl().unsubscribe(data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
