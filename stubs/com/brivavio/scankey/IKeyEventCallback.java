// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): IKeyEventCallback,
// the binder callback for presses of the device's scan keys.
package com.brivavio.scankey;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKeyEventCallback extends IInterface {
    void onKeyDown(int keyCode) throws RemoteException;

    void onKeyUp(int keyCode) throws RemoteException;

    abstract class Stub extends Binder implements IKeyEventCallback {
        private static final String DESCRIPTOR = "com.brivavio.scankey.IKeyEventCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
