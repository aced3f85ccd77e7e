/*
 * Defines a Binder callback interface through which scan results arrive, either one ScanResult or
 * a list. Its Stub receives incoming transactions, checks the interface token and unmarshals the
 * arguments. It then calls the subclass's onScanResult or onScanResults and writes the result back
 * into the reply. asInterface turns an IBinder into a usable IScanCallback, local when possible
 * and wrapped in Proxy otherwise.
 */
package app.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.melvetor.bg.scani.ScanResult;

import java.util.ArrayList;
import java.util.List;

public interface IScanCallback extends IInterface {
    /**
     * 结果回调
     */
    void onScanResult(ScanResult scanResult) throws RemoteException;

    void onScanResults(List<ScanResult> scanResults) throws RemoteException;


    public static abstract class Stub extends Binder implements IScanCallback {
        /**
         * Registering this object under the descriptor lets queryLocalInterface find it, so
         * asInterface hands back the object itself to same-process callers.
         */
        public Stub() {
            this.attachInterface(this, "com.melvetor.bg.scani.IScanCallback");
        }

        public static IScanCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("com.melvetor.bg.scani.IScanCallback");
            // A null binder yields null, and a local IScanCallback is returned directly. Any other
            // binder is wrapped in Proxy.
            return ((iInterface != null) && (iInterface instanceof IScanCallback)) ? (IScanCallback) iInterface : new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.melvetor.bg.scani.IScanCallback");
                    return true;
                }
                case TRANSACTION_SCAN_RESULT: {
                    data.enforceInterface("com.melvetor.bg.scani.IScanCallback");
                    ScanResult result;
                    // enforceInterface has already rejected a parcel whose token does not match
                    // the descriptor. A leading int then flags presence: nonzero means a
                    // ScanResult follows, while 0 means the argument is null.
                    if (0 != data.readInt()) {
                        result = ScanResult.CREATOR.createFromParcel(data);
                    } else {
                        result = null;
                    }
                    this.onScanResult(result);
                    reply.writeNoException();
                    // The result goes back with the same presence flag, written with
                    // PARCELABLE_WRITE_RETURN_VALUE.
                    if (result != null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_onScanResults: {
                    data.enforceInterface("com.melvetor.bg.scani.IScanCallback");
                    // The list is rebuilt with ScanResult.CREATOR and written back as a typed list
                    // after the call.
                    ArrayList<ScanResult> results = data.createTypedArrayList(ScanResult.CREATOR);
                    this.onScanResults(results);
                    reply.writeNoException();
                    reply.writeTypedList(results);
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IScanCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onScanResult(ScanResult scanResult) {

            }

            @Override
            public void onScanResults(List<ScanResult> scanResults) {

            }

        }

        /**
         * The codes are FIRST_CALL_TRANSACTION and the next value. The sending side must use the
         * same numbers for the switch to match.
         */
        static final int TRANSACTION_SCAN_RESULT = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onScanResults = IBinder.FIRST_CALL_TRANSACTION + 1;
    }
}
