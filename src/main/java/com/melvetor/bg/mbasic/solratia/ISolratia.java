/*
 * Defines a Binder interface with a single string-to-string call, see, and an abstract stub that
 * unpacks incoming transactions and passes them to it.
 */
package com.melvetor.bg.mbasic.solratia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISolratia extends IInterface {

    abstract class SolratiaStub extends Binder implements ISolratia {

        /**
         * Callers must write this exact token, because enforceInterface checks it on every call.
         */
        private static final String DESCRIPTOR = "com.melvetor.bg.mbasic.solratia.ISolratia";

        public SolratiaStub() {
            // Registers this object so a same-process lookup by the descriptor returns it
            // directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Reads one string argument, then writes the no-exception marker before the
                // result, the order a caller reads them back.
                case FIRST_CALL_TRANSACTION:
                    data.enforceInterface(DESCRIPTOR);
                    String contents = data.readString();
                    String back = see(contents);
                    reply.writeNoException();
                    reply.writeString(back);
                    return true;
            }
            // All other codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

    }

    String see(String keys);

}
