/*
 * Binder contract through which a task object in one process is driven from another. The caller
 * can read the task's properties as a Bundle, ask it to turn its request into bytes, pass response
 * bytes with an error code back for an int result, and report start and end. Stub maps transaction
 * codes 1 to 5 onto these methods, reading arguments and writing results in the same order that
 * Proxy writes and reads them. Every Proxy call blocks until the remote returns. It falls back to
 * a once-registered default implementation when transact reports the code unhandled.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface TaskWrapper extends IInterface {
    /**
     * May be null. The null case travels as a 0 flag with no Bundle after it.
     */
    Bundle getProperties() throws RemoteException;

    /**
     * The byte array may be null. Parcel writes a null array as length -1, and createByteArray
     * turns that back into null on the other side.
     */
    byte[] req2buf() throws RemoteException;

    /**
     * The buffer and error code are sent in that order, and the int result is returned from the
     * remote side.
     */
    int buf2resp(byte[] buffer, int errCode) throws RemoteException;

    void onTaskStart() throws RemoteException;

    /**
     * Both ints are sent as given, errType first.
     */
    void onTaskEnd(int errType, int errCode) throws RemoteException;

    public static abstract class Stub extends Binder implements TaskWrapper {
        private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.TaskWrapper";
        /**
         * Codes are declared out of numeric order. Only the numbers, not the declaration order,
         * must agree between Stub and Proxy.
         */
        static final int TRANSACTION_buf2resp = 3;

        static final int TRANSACTION_getProperties = 1;

        static final int TRANSACTION_onTaskEnd = 5;

        static final int TRANSACTION_onTaskStart = 4;

        static final int TRANSACTION_req2buf = 2;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Lets asInterface find this object locally when the caller shares its process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an xmg.mobilebase.basiccomponent.titan.aidl.TaskWrapper interface,
         * generating a proxy if needed.
         */
        public static TaskWrapper asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A same-process object is returned directly, so calls skip parcelling and exceptions
            // propagate as normal Java exceptions.
            if (((iin != null) && (iin instanceof TaskWrapper))) {
                return ((TaskWrapper) iin);
            }
            return new TaskWrapper.Stub.Proxy(binder);
        }

        public static TaskWrapper getDefaultImpl() {
            return TaskWrapper.Stub.Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(TaskWrapper impl) {
            // The default can be registered only once per process. A second call throws, and a
            // null impl is ignored and returns false.
            if (TaskWrapper.Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                TaskWrapper.Stub.Proxy.sDefaultImpl = impl;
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

                case TRANSACTION_getProperties: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle _result = getProperties();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Bundle as a return value. The
                        // preceding 1 tells Proxy a Bundle follows.
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }

                case TRANSACTION_req2buf: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _result = req2buf();
                    reply.writeNoException();
                    // A null result from req2buf is written as a -1 length and read back as null.
                    reply.writeByteArray(_result);
                    return true;
                }

                case TRANSACTION_buf2resp: {
                    data.enforceInterface(DESCRIPTOR);
                    // Arguments are read in the order Proxy wrote them: buffer first, then
                    // errCode.
                    byte[] _arg0 = data.createByteArray();
                    int _arg1 = data.readInt();
                    int _result = buf2resp(_arg0, _arg1);
                    reply.writeNoException();
                    // The int result follows the exception header that Proxy checks first.
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_onTaskStart: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments, so only the token is checked before the call.
                    onTaskStart();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onTaskEnd: {
                    data.enforceInterface(DESCRIPTOR);
                    // errType is read before errCode, matching the order Proxy writes them.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    onTaskEnd(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Undefined codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements TaskWrapper {
            /**
             * Shared by all TaskWrapper proxies. It is set through setDefaultImpl and read on
             * every fallback.
             */
            public static TaskWrapper sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public int buf2resp(byte[] buffer, int errCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Write order here must match the order the Stub reads: array, then int.
                    _data.writeByteArray(buffer);
                    _data.writeInt(errCode);
                    boolean _status = mRemote.transact(TRANSACTION_buf2resp, _data, _reply, 0);
                    // If the remote did not handle the code, the default receives the same buffer
                    // and error code. Its result is returned without reading the reply.
                    if (!_status && TaskWrapper.Stub.getDefaultImpl() != null) {
                        return TaskWrapper.Stub.getDefaultImpl().buf2resp(buffer, errCode);
                    }
                    _reply.readException();
                    // The result is read only after readException has confirmed the remote call
                    // succeeded.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public Bundle getProperties() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                Bundle _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_getProperties, _data, _reply, 0);
                    if (!_status && TaskWrapper.Stub.getDefaultImpl() != null) {
                        return TaskWrapper.Stub.getDefaultImpl().getProperties();
                    }
                    _reply.readException();
                    // A 0 flag means the remote returned null. Otherwise a Bundle is rebuilt from
                    // the rest of the reply.
                    if ((0 != _reply.readInt())) {
                        _result = Bundle.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void onTaskEnd(int errType, int errCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errType);
                    _data.writeInt(errCode);
                    // Flags 0 waits for onTaskEnd to finish remotely before returning.
                    boolean _status = mRemote.transact(TRANSACTION_onTaskEnd, _data, _reply, 0);
                    if (!_status && TaskWrapper.Stub.getDefaultImpl() != null) {
                        TaskWrapper.Stub.getDefaultImpl().onTaskEnd(errType, errCode);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onTaskStart() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // This is a blocking call even though nothing is returned, so remote
                    // exceptions reach the caller through readException.
                    boolean _status = mRemote.transact(TRANSACTION_onTaskStart, _data, _reply, 0);
                    if (!_status && TaskWrapper.Stub.getDefaultImpl() != null) {
                        TaskWrapper.Stub.getDefaultImpl().onTaskStart();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] req2buf() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(TRANSACTION_req2buf, _data, _reply, 0);
                    if (!_status && TaskWrapper.Stub.getDefaultImpl() != null) {
                        return TaskWrapper.Stub.getDefaultImpl().req2buf();
                    }
                    _reply.readException();
                    // Returns null when the remote wrote a null array.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }

    /**
     * No-op implementation: returns 0 from buf2resp, null for the Bundle, the bytes and the
     * binder, and ignores start and end.
     */
    class Default implements TaskWrapper {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public int buf2resp(byte[] buffer, int errCode) {
            return 0;
        }

        @Override
        public Bundle getProperties() {
            return null;
        }

        @Override
        public void onTaskEnd(int errType, int errCode) {}

        @Override
        public void onTaskStart() {}

        @Override
        public byte[] req2buf() {
            return null;
        }
    }
}
