/*
 * Defines a cross-process filter that receives an int bizId and an optional TitanPushBizInfo, and
 * returns a boolean, together with its Binder Stub and Proxy. asInterface returns the same-process
 * implementation when queryLocalInterface finds one, and otherwise a Proxy around the IBinder. The
 * Proxy writes bizId, then a presence marker and, when present, the info's fields, then blocks on
 * transact and reads back the result. Stub.onTransact reads in the same order, calls onRecvNew and
 * writes the result as an int. A static default implementation, settable once, stands in when
 * transact returns false.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;

public interface TitanPushMessageFilter extends IInterface {
   boolean onRecvNew(int bizId, TitanPushBizInfo info) throws RemoteException;

   public abstract static class Stub extends Binder implements TitanPushMessageFilter {
      static final int TRANSACTION_onRecvNew = 1;
      private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.TitanPushMessageFilter";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static TitanPushMessageFilter asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof TitanPushMessageFilter) {
               return (TitanPushMessageFilter)iin;
            } else {
               return new Proxy(binder);
            }
         }
      }

      /**
       * Throws on a second set; a null impl returns false and leaves no default.
       */
      public static boolean setDefaultImpl(TitanPushMessageFilter impl) {
         if (Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if (impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static TitanPushMessageFilter getDefaultImpl() {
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
            case TRANSACTION_onRecvNew:
               // Fails the call unless the request starts with DESCRIPTOR's token.
               data.enforceInterface(DESCRIPTOR);
               int _arg0 = data.readInt();
               TitanPushBizInfo _arg1;
               // A 0 marker stands for a null info; otherwise CREATOR reads the fields that the
               // Proxy's writeToParcel wrote and builds a new instance.
               if (0 != data.readInt()) {
                  _arg1 = TitanPushBizInfo.CREATOR.createFromParcel(data);
               } else {
                  _arg1 = null;
               }

               boolean _result = this.onRecvNew(_arg0, _arg1);
               reply.writeNoException();
               // The result travels as 1 or 0, after the no-exception marker.
               reply.writeInt(_result ? 1 : 0);
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements TitanPushMessageFilter {
         public static TitanPushMessageFilter sDefaultImpl;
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

         public boolean onRecvNew(int bizId, TitanPushBizInfo info) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(bizId);
               // The marker must come before the fields so that the Stub can tell null apart from
               // a present value.
               if (info != null) {
                  _data.writeInt(1);
                  info.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(TRANSACTION_onRecvNew, _data, _reply, 0);
               // The reply is parsed when transact succeeded or when no default is set; in the
               // second case it is parsed even though transact returned false.
               if (_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // Any nonzero int is read as true.
                  _result = 0 != _reply.readInt();
                  return _result;
               }

               // Only taken when transact returned false and a default exists; the default gets
               // the caller's original info object, not a parceled copy.
               _result = Stub.getDefaultImpl().onRecvNew(bizId, info);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }
      }
   }

   /**
    * Rejecting fallback with no Binder behind it.
    */
   class Default implements TitanPushMessageFilter {
      public boolean onRecvNew(int bizId, TitanPushBizInfo info) {
         return false;
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
