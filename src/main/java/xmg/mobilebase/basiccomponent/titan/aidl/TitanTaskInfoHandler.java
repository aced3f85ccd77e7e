/*
 * Defines a cross-process handler with three calls: two that each pass a single String, and one
 * that passes three maps, a String and a long. Stub and Proxy carry these calls over Binder.
 * asInterface returns a same-process implementation when queryLocalInterface finds one, and
 * otherwise a Proxy that writes the arguments, blocks on transact and reads the reply.
 * Stub.onTransact picks a branch by transaction code, reads the arguments in the Proxy's write
 * order and calls the matching method. For the map call, it then writes all three maps back after
 * the success marker. A static default implementation, set once, handles any call whose transact
 * returns false.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface TitanTaskInfoHandler extends IInterface {
   void handle(String title) throws RemoteException;

   void handlePushProfile(String title) throws RemoteException;

   void handleTitanTask(Map headers, Map otherMsg, Map custom, String title, long mid) throws RemoteException;

   public abstract static class Stub extends Binder implements TitanTaskInfoHandler {
      /**
       * Codes 1 to 3 select the method in onTransact; the Proxy and the Stub must use the same
       * numbers, or a call reaches the wrong branch or the default.
       */
      static final int TRANSACTION_handle = 1;
      static final int TRANSACTION_handlePushProfile = 2;
      static final int TRANSACTION_handleTitanTask = 3;
      private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.TitanTaskInfoHandler";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static TitanTaskInfoHandler asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof TitanTaskInfoHandler) {
               return (TitanTaskInfoHandler)iin;
            } else {
               return new Proxy(binder);
            }
         }
      }

      /**
       * A second call throws once a default is set; a null impl returns false.
       */
      public static boolean setDefaultImpl(TitanTaskInfoHandler impl) {
         if (Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if (impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static TitanTaskInfoHandler getDefaultImpl() {
         return Proxy.sDefaultImpl;
      }

      public IBinder asBinder() {
         return this;
      }

      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // This variable is reused as the String argument in the two single-String branches; it is
         // never sent back as a result.
         String _result;
         switch (code) {
            case INTERFACE_TRANSACTION:
               reply.writeString(DESCRIPTOR);
               return true;
            case TRANSACTION_handle:
               // Each branch checks the interface token before reading any argument.
               data.enforceInterface(DESCRIPTOR);
               _result = data.readString();
               this.handle(_result);
               // These calls return nothing, so the reply holds only the success marker.
               reply.writeNoException();
               return true;
            case TRANSACTION_handlePushProfile:
               data.enforceInterface(DESCRIPTOR);
               _result = data.readString();
               this.handlePushProfile(_result);
               reply.writeNoException();
               return true;
            case TRANSACTION_handleTitanTask:
               data.enforceInterface(DESCRIPTOR);
               // One loader serves all three map reads; values inside the maps are resolved
               // through it.
               ClassLoader cl = this.getClass().getClassLoader();
               // The read order headers, otherMsg, custom, title, mid must match the Proxy's
               // writes exactly; swapping two reads would mix up the maps or misread the long.
               HashMap _arg0 = data.readHashMap(cl);
               HashMap _arg1 = data.readHashMap(cl);
               HashMap _arg2 = data.readHashMap(cl);
               String _arg3 = data.readString();
               long _arg4 = data.readLong();
               this.handleTitanTask(_arg0, _arg1, _arg2, _arg3, _arg4);
               reply.writeNoException();
               // The maps go back after the success marker and in argument order, which is the
               // order in which the Proxy reads them.
               reply.writeMap(_arg0);
               reply.writeMap(_arg1);
               reply.writeMap(_arg2);
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements TitanTaskInfoHandler {
         public static TitanTaskInfoHandler sDefaultImpl;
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

         public void handle(String title) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(title);
               boolean _status = this.mRemote.transact(TRANSACTION_handle, _data, _reply, 0);
               // A false transact sends the call to the default when one is set; both parcels are
               // still recycled by finally.
               if (!_status && Stub.getDefaultImpl() != null) {
                  Stub.getDefaultImpl().handle(title);
                  return;
               }

               // Rethrows any exception that the Stub reported.
               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void handlePushProfile(String title) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(title);
               boolean _status = this.mRemote.transact(TRANSACTION_handlePushProfile, _data, _reply, 0);
               // Same fallback rule as handle: the default is used only when transact returns
               // false.
               if (!_status && Stub.getDefaultImpl() != null) {
                  Stub.getDefaultImpl().handlePushProfile(title);
                  return;
               }

               _reply.readException();
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }

         public void handleTitanTask(Map headers, Map otherMsg, Map custom, String title, long mid) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               // Each map's keys and values must be types that Parcel can write; null maps are
               // allowed by writeMap.
               _data.writeMap(headers);
               _data.writeMap(otherMsg);
               _data.writeMap(custom);
               _data.writeString(title);
               // The long mid goes last, after title, as onTransact expects.
               _data.writeLong(mid);
               boolean _status = this.mRemote.transact(TRANSACTION_handleTitanTask, _data, _reply, 0);
               // When falling back, the default receives the caller's original maps rather than
               // parceled copies.
               if (!_status && Stub.getDefaultImpl() != null) {
                  Stub.getDefaultImpl().handleTitanTask(headers, otherMsg, custom, title, mid);
                  return;
               }

               _reply.readException();
               // Reads the three maps that the Stub writes back, in order, and discards them;
               // changes the remote side made do not reach the caller's maps.
               ClassLoader cl = this.getClass().getClassLoader();
               _reply.readHashMap(cl);
               _reply.readHashMap(cl);
               _reply.readHashMap(cl);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

         }
      }
   }

   /**
    * No-op fallback: all three handlers ignore their input, and asBinder returns null.
    */
   class Default implements TitanTaskInfoHandler {
      public void handle(String title) {
      }

      public void handlePushProfile(String title) {
      }

      public void handleTitanTask(Map headers, Map otherMsg, Map custom, String title, long mid) {
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
