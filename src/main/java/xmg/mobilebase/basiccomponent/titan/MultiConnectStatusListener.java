package xmg.mobilebase.basiccomponent.titan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder listener of the state of the long link's extra connections. TitanService takes it as a binder; none of its
 * calls are made on the Java side, so the interface has no methods.
 */
public interface MultiConnectStatusListener extends IInterface {

   public abstract static class Stub extends Binder implements MultiConnectStatusListener {
      private static final String DESCRIPTOR = "xmg.mobilebase.basiccomponent.titan.MultiConnectStatusListener";

      public Stub() {
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * A binder in this process gives its local object; any other binder is wrapped in a Proxy.
       * A null binder gives null.
       */
      public static MultiConnectStatusListener asInterface(IBinder binder) {
         if (binder == null) {
            return null;
         }
         IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
         if (iin instanceof MultiConnectStatusListener) {
            return (MultiConnectStatusListener) iin;
         }
         return new Proxy(binder);
      }

      public IBinder asBinder() {
         return this;
      }

      private static class Proxy implements MultiConnectStatusListener {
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
