package xmg.mobilebase.basiccomponent.titan.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder callback of an API call made over the long link (TitanService.startApi). TitanService takes it as a binder; none of its
 * calls are made on the Java side, so the interface has no methods.
 */
public interface ITitanApiIPCCallBack extends IInterface {

   public abstract static class Stub extends Binder implements ITitanApiIPCCallBack {
      private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.api.ITitanApiIPCCallBack";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * A binder in this process gives its local object; any other binder is wrapped in a Proxy.
       * A null binder gives null.
       */
      public static ITitanApiIPCCallBack asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
         if (iin instanceof ITitanApiIPCCallBack) {
            return (ITitanApiIPCCallBack) iin;
         }
         return new Proxy(binder);
      }

      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements ITitanApiIPCCallBack {
         private final IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         public IBinder asBinder() {
            return this.mRemote;
         }
      }
   }
}
