/*
 * Carries one call, onRecvCustomMaps(path, headers), across a Binder boundary so that a filter in
 * another process can inspect or edit a header map and return a boolean. On the caller side, Proxy
 * writes the interface token, the path and the map into a parcel. On the receiving side,
 * Stub.onTransact reads them in the same order, runs the local implementation, and writes back the
 * result and the possibly edited map. Proxy then copies that map back into the caller's map. A
 * default implementation, which can be set once, answers when the remote side does not handle the
 * transaction.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface TitanCustomHeadersFilter extends IInterface {
   boolean onRecvCustomMaps(String path, Map headers) throws RemoteException;

   public abstract static class Stub extends Binder implements TitanCustomHeadersFilter {
      static final int TRANSACTION_onRecvCustomMaps = 1;
      private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.TitanCustomHeadersFilter";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Returns the object itself when the binder lives in this process, so nothing is parceled;
       * otherwise it wraps the binder in a Proxy. A null binder gives null.
       */
      public static TitanCustomHeadersFilter asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof TitanCustomHeadersFilter) {
               return (TitanCustomHeadersFilter)iin;
            } else {
               return new Proxy(binder);
            }
         }
      }

      /**
       * Only the first non-null impl is stored. Any call after that one throws, while passing null
       * before then returns false and changes nothing.
       */
      public static boolean setDefaultImpl(TitanCustomHeadersFilter impl) {
         if (Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if (impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static TitanCustomHeadersFilter getDefaultImpl() {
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
            case TRANSACTION_onRecvCustomMaps:
               data.enforceInterface(DESCRIPTOR);
               String _arg0 = data.readString();
               // The map is read into a fresh HashMap that the implementation may edit; it is
               // written back after the call so those edits return to the caller.
               HashMap _arg1 = data.readHashMap(this.getClass().getClassLoader());
               boolean _result = this.onRecvCustomMaps(_arg0, _arg1);
               // The reply order (exception status, int result, then map) must match the reads in
               // Proxy.onRecvCustomMaps.
               reply.writeNoException();
               reply.writeInt(_result ? 1 : 0);
               reply.writeMap(_arg1);
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements TitanCustomHeadersFilter {
         public static TitanCustomHeadersFilter sDefaultImpl;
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

         public boolean onRecvCustomMaps(String path, Map headers) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeString(path);
               _data.writeMap(headers);
               // Flags 0 makes this a blocking two-way call. transact returns false when the
               // remote side did not handle the code; in that case the default impl, if set,
               // answers instead and the reply is never read.
               boolean _status = this.mRemote.transact(TRANSACTION_onRecvCustomMaps, _data, _reply, 0);
               if (!_status && Stub.getDefaultImpl() != null) {
                  _result = Stub.getDefaultImpl().onRecvCustomMaps(path, headers);
                  return _result;
               }

               _reply.readException();
               _result = 0 != _reply.readInt();
               // The echoed map replaces the caller's map contents, so changes the remote filter
               // made reach the caller's map.
               if (headers != null) {
                  headers.clear();
                  _reply.readMap(headers, this.getClass().getClassLoader());
               }
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }
      }
   }

   /**
    * Fallback that answers every call with false and has no binder.
    */
   class Default implements TitanCustomHeadersFilter {
      public boolean onRecvCustomMaps(String path, Map headers) {
         return false;
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
