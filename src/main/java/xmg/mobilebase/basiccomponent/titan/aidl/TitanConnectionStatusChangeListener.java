/*
 * Defines a cross-process callback that carries an int status and a String message, together with
 * the Binder code that moves it between processes. asInterface hands back the same-process
 * implementation when queryLocalInterface finds one, and otherwise wraps the IBinder in a Proxy.
 * The Proxy writes the arguments into a Parcel and calls transact, and Stub.onTransact reads them
 * back in the same order before calling the implementation. A single static fallback
 * implementation, set once through setDefaultImpl, is used by the Proxy only when transact returns
 * false.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TitanConnectionStatusChangeListener extends IInterface {
   void onConnectionChange(int status, String msg) throws RemoteException;

   public abstract static class Stub extends Binder implements TitanConnectionStatusChangeListener {
      /**
       * Both Proxy and onTransact use this code, so the two processes must agree on its value.
       */
      static final int TRANSACTION_onConnectionChange = 1;
      /**
       * Written first into every request and checked by enforceInterface; queryLocalInterface also
       * uses it to find a same-process object.
       */
      private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static TitanConnectionStatusChangeListener asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof TitanConnectionStatusChangeListener) {
               return (TitanConnectionStatusChangeListener)iin;
            } else {
               return new Proxy(binder);
            }
         }
      }

      /**
       * The fallback can be set only once per process: a second call after a non-null impl throws,
       * and a null impl leaves it unset and returns false.
       */
      public static boolean setDefaultImpl(TitanConnectionStatusChangeListener impl) {
         if (Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if (impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static TitanConnectionStatusChangeListener getDefaultImpl() {
         return Proxy.sDefaultImpl;
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         switch (code) {
            case INTERFACE_TRANSACTION:
               reply.writeString(DESCRIPTOR);
               return true;
            case TRANSACTION_onConnectionChange:
               // Rejects the parcel unless its leading token is DESCRIPTOR; the reads that follow
               // must match the Proxy's write order, int then String.
               data.enforceInterface(DESCRIPTOR);
               int _arg0 = data.readInt();
               String _arg1 = data.readString();
               this.onConnectionChange(_arg0, _arg1);
               // No value follows; this only marks success so that the Proxy's readException
               // returns normally.
               reply.writeNoException();
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements TitanConnectionStatusChangeListener {
         public static TitanConnectionStatusChangeListener sDefaultImpl;
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }

         public String getInterfaceDescriptor() {
            return DESCRIPTOR;
         }

         public void onConnectionChange(int status, String msg) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(status);
               _data.writeString(msg);
               // Flags 0 make this a blocking call that waits for the reply; the default is used
               // only when transact returns false and a default has been set.
               boolean _status = this.mRemote.transact(TRANSACTION_onConnectionChange, _data, _reply, 0);
               if (!_status && Stub.getDefaultImpl() != null) {
                  Stub.getDefaultImpl().onConnectionChange(status, msg);
                  return;
               }

               // Rethrows an exception that the Stub side reported through the reply.
               _reply.readException();
            } finally {
               // Both parcels are recycled on every path, including the early return.
               _reply.recycle();
               _data.recycle();
            }
         }
      }
   }

   /**
    * No-op implementation; asBinder returns null because it is backed by no Binder.
    */
   class Default implements TitanConnectionStatusChangeListener {
      public void onConnectionChange(int status, String msg) {
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
