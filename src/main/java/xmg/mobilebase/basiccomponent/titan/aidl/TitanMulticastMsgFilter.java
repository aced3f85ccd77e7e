/*
 * Defines a cross-process filter that receives an error type, an error message and an optional
 * TitanMulticastMsg, and returns a boolean, together with its Binder Stub and Proxy. asInterface
 * returns a same-process implementation directly, and otherwise wraps the IBinder in a Proxy. The
 * Proxy writes the int, then the String, then a presence marker and the message's fields, and
 * Stub.onTransact reads them in that order. The Stub replies with a success marker and the result
 * as an int. A static default implementation, settable once, is consulted only when transact
 * returns false.
 */
package xmg.mobilebase.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;

public interface TitanMulticastMsgFilter extends IInterface {
   boolean onRecvTitanMulticastMsg(int errType, String errMsg, TitanMulticastMsg multicastMsg) throws RemoteException;

   public abstract static class Stub extends Binder implements TitanMulticastMsgFilter {
      static final int TRANSACTION_onRecvTitanMulticastMsg = 1;
      private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.aidl.TitanMulticastMsgFilter";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static TitanMulticastMsgFilter asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         } else {
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof TitanMulticastMsgFilter) {
               return (TitanMulticastMsgFilter)iin;
            } else {
               return new Proxy(binder);
            }
         }
      }

      /**
       * A second call throws once a default exists; passing null returns false and changes
       * nothing.
       */
      public static boolean setDefaultImpl(TitanMulticastMsgFilter impl) {
         if (Proxy.sDefaultImpl != null) {
            throw new IllegalStateException("setDefaultImpl() called twice");
         } else if (impl != null) {
            Proxy.sDefaultImpl = impl;
            return true;
         } else {
            return false;
         }
      }

      public static TitanMulticastMsgFilter getDefaultImpl() {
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
            case TRANSACTION_onRecvTitanMulticastMsg:
               // Rejects the parcel unless its token is DESCRIPTOR.
               data.enforceInterface(DESCRIPTOR);
               int _arg0 = data.readInt();
               String _arg1 = data.readString();
               TitanMulticastMsg _arg2;
               // A 0 marker means the caller passed null; any other value means the message's
               // fields follow and CREATOR rebuilds a new object from them.
               if (0 != data.readInt()) {
                  _arg2 = TitanMulticastMsg.CREATOR.createFromParcel(data);
               } else {
                  _arg2 = null;
               }

               boolean _result = this.onRecvTitanMulticastMsg(_arg0, _arg1, _arg2);
               reply.writeNoException();
               // Encodes true as 1 and false as 0 for the Proxy's readInt.
               reply.writeInt(_result ? 1 : 0);
               return true;
            default:
               return super.onTransact(code, data, reply, flags);
         }
      }

      private static class Proxy implements TitanMulticastMsgFilter {
         public static TitanMulticastMsgFilter sDefaultImpl;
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

         public boolean onRecvTitanMulticastMsg(int errType, String errMsg, TitanMulticastMsg multicastMsg) throws RemoteException {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();

            boolean _result;
            try {
               _data.writeInterfaceToken(DESCRIPTOR);
               _data.writeInt(errType);
               _data.writeString(errMsg);
               // Writes 1 followed by writeToParcel's output, or a lone 0 for null, so that the
               // receiver knows whether to call CREATOR.
               if (multicastMsg != null) {
                  _data.writeInt(1);
                  // Flags 0: the message is written as a plain argument, not as a return value.
                  multicastMsg.writeToParcel(_data, 0);
               } else {
                  _data.writeInt(0);
               }

               boolean _status = this.mRemote.transact(TRANSACTION_onRecvTitanMulticastMsg, _data, _reply, 0);
               // This is the same test as in the other proxies, written the other way round: the
               // reply is parsed when transact succeeded or when no default is set. In the second
               // case the reply is parsed even though transact returned false.
               if (_status || Stub.getDefaultImpl() == null) {
                  _reply.readException();
                  // Any nonzero int counts as true.
                  _result = 0 != _reply.readInt();
                  return _result;
               }

               // Only reached when transact returned false and a default exists; the result is
               // returned after the finally block recycles both parcels.
               _result = Stub.getDefaultImpl().onRecvTitanMulticastMsg(errType, errMsg, multicastMsg);
            } finally {
               _reply.recycle();
               _data.recycle();
            }

            return _result;
         }
      }
   }

   /**
    * Fallback that rejects every message by returning false; it has no Binder.
    */
   class Default implements TitanMulticastMsgFilter {
      public boolean onRecvTitanMulticastMsg(int errType, String errMsg, TitanMulticastMsg multicastMsg) {
         return false;
      }

      public IBinder asBinder() {
         return null;
      }
   }
}
