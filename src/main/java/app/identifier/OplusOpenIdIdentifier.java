/*
 * Binds to an external identity service and, once it connects, fetches an ID on a pool thread. The
 * request passes this app's package name and the lowercase SHA1 hex of its first signing
 * certificate. The returned ID is written to the inherited oaid field and passed to saveOaid, and
 * then the service is unbound. init only starts this asynchronous flow, so getOaid returns
 * whatever oaid holds at the time of the call. Binding and lookup failures are only logged.
 */
package app.identifier;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import oaid.BaseOaidProvider;

import java.security.MessageDigest;

import log.Logger;

import openid.OpenIdService;

import app.config6.AppContext;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class OplusOpenIdIdentifier extends BaseOaidProvider {

    @Override
    public void init(Context context) {
        bindOpenIdService(context);
    }

    private void bindOpenIdService(Context context) {
        Intent intent = new Intent("action.com.heytap.openid.OPEN_ID_SERVICE");
        intent.setComponent(new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"));

        try {
            // The boolean from bindService is ignored; if the service cannot be bound, neither
            // callback runs and this class never writes oaid.
            context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Logger.i("Identifier", "oplus openid service connected");
                    // Android delivers connection callbacks on the main thread, so the blocking
                    // binder query runs as a pool task named "op_oaid" instead.
                    ThreadPool.getInstance().runTask(ThreadBiz.CS, "op_oaid", () -> bindAndNotify(service));
                }

                private void bindAndNotify(IBinder service) {
                    handleOpenIdBinder(service);
                    try {
                        // Unbinding with this same connection object releases the binding right
                        // after one query, so each init reads the ID once.
                        context.unbindService(this);
                    } catch (Exception e) {
                        Logger.error("Identifier", e);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.i("Identifier", "oplus openid service disconnected");
                }
            }, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.error("Identifier", e);
        }
    }

    // SHA1 of the first signing certificate as lowercase hex
    private String getSignatureHash(Context context) {
        String pkg = context.getPackageName();
        Signature[] array = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            array = packageInfo.signatures;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no readable signature the method returns null, and handleOpenIdBinder still calls
        // getId with that null hash.
        if (array == null || array.length <= 0) {
            return null;
        }
        byte[] sign = array[0].toByteArray();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            if (messageDigest != null) {
                byte[] bytes = messageDigest.digest(sign);
                StringBuilder sb = new StringBuilder();
                for (byte aByte : bytes) {
                    // OR-ing with 0x100 forces three hex digits, and the substring keeps the last
                    // two, so leading zeros survive: byte 0x0A gives "10a", which becomes "0a";
                    // byte -1 gives "1ff", which becomes "ff".
                    String hex = Integer.toHexString(aByte & 0xFF | 0x100).substring(1, 3);
                    sb.append(hex);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void handleOpenIdBinder(IBinder iBinder) {
        try {
            Context context = AppContext.getContext();
            String hashSignature = getSignatureHash(context);
            oaid = OpenIdService.Stub.asInterface(iBinder).getId(context.getPackageName(), hashSignature, "OUID");
            Logger.logFormatted("Identifier", "oaid is: %s", oaid);
            saveOaid(oaid);
        } catch (Exception e) {
            Logger.error("Identifier", e);
        }
        // Because this line sits after the catch, supported becomes true even when the binder call
        // or saveOaid threw.
        supported = true;
    }

    @Override
    public String getOaid() {
        return oaid;
    }
}
