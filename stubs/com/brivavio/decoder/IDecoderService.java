// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): IDecoderService,
// the binder interface of the vendor's decode service (another app on its devices). The proxy sends each call
// over the binder that the service connection gives; without the service there is none to send to.
package com.brivavio.decoder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls to the decode service go through asInterface: a null binder gives null; a binder that
 * answers queryLocalInterface with this descriptor is used directly; any other binder is wrapped
 * in Proxy. Each Proxy method starts a request with the interface token, writes its arguments in
 * declaration order, and sends it under a code counted up from FIRST_CALL_TRANSACTION. It then
 * rethrows any exception the reply carries before reading the result. The call helper recycles the
 * request every time but the reply only on failure, so each caller recycles the reply after
 * reading it.
 */
public interface IDecoderService extends IInterface {
    void registerCallback(String packageName, ICallback callback) throws RemoteException;

    void unregisterCallback(String packageName, ICallback callback) throws RemoteException;

    int initDecoder() throws RemoteException;

    int getParam(int type) throws RemoteException;

    int setParam(int type, int value) throws RemoteException;

    String decodeImage(String filePath) throws RemoteException;

    int getLastErrCode() throws RemoteException;

    abstract class Stub extends Binder implements IDecoderService {
        private static final String DESCRIPTOR = "com.brivavio.decoder.IDecoderService";
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_initDecoder = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getParam = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setParam = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_decodeImage = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLastErrCode = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDecoderService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IDecoderService) {
                return (IDecoderService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IDecoderService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void registerCallback(String packageName, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void unregisterCallback(String packageName, ICallback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(packageName);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_unregisterCallback, data).recycle();
            }

            @Override
            public int initDecoder() throws RemoteException {
                Parcel reply = call(TRANSACTION_initDecoder, start());
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public int getParam(int type) throws RemoteException {
                Parcel data = start();
                data.writeInt(type);
                Parcel reply = call(TRANSACTION_getParam, data);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public int setParam(int type, int value) throws RemoteException {
                Parcel data = start();
                data.writeInt(type);
                data.writeInt(value);
                Parcel reply = call(TRANSACTION_setParam, data);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public String decodeImage(String filePath) throws RemoteException {
                Parcel data = start();
                data.writeString(filePath);
                Parcel reply = call(TRANSACTION_decodeImage, data);
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public int getLastErrCode() throws RemoteException {
                Parcel reply = call(TRANSACTION_getLastErrCode, start());
                int result = reply.readInt();
                reply.recycle();
                return result;
            }
        }
    }
}
