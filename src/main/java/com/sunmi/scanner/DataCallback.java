/*
 * Defines the Binder callback through which the scanner service reports results and errors back
 * into this process. A service calls it with a transaction code. Stub.onTransact checks the
 * interface token and reads the arguments in the order the sender wrote them, then calls
 * onScanResult or onError.
 */
package com.sunmi.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 自定义的{@link android.os.IInterface},也叫AIDL,用于扫码成功结果回调
 * 请勿随意修改本文件
 */

public interface DataCallback extends IInterface {
    /**
     * 与服务交互时，给予或者抛出异常
     * @param errorMsg
     */
    void onError(String errorMsg);

    /**
     * 扫码成功的结果，得到多条扫码相关数据
     * @param symbol
     * @param data
     * @param ext
     */
    void onScanResult(String symbol, byte[] data, String ext);
    abstract class Stub extends Binder implements DataCallback{
        public Stub(){
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process. The transaction checks below require the same string.
            this.attachInterface(this, "com.sunmi.scanner.IDataCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the Binder descriptor query with the same string attached in the
                // constructor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.sunmi.scanner.IDataCallback");
                    return true;
                }
                case 1: {
                    // Throws SecurityException when the sender's interface token differs, so
                    // foreign parcels are never read.
                    data.enforceInterface("com.sunmi.scanner.IDataCallback");
                    String _arg0 = data.readString();
                    // The read order (string, byte array, string) must match how the service
                    // writes the parcel, or later fields are misread.
                    byte[] _arg1 = data.createByteArray();
                    String _arg2 = data.readString();
                    this.onScanResult(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.sunmi.scanner.IDataCallback");
                    String _arg0 = data.readString();
                    this.onError(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes other than 1, 2 and the descriptor query fall through to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
