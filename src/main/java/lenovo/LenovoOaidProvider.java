package lenovo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import device.id.IDeviceIdService;

import log.Logger;

import oaid.BaseOaidProvider;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Lenovo/Motorola (ZUI) OAID, read from the ZUI device id service once it is bound; getOaid
 * returns what is stored so far.
 */
public class LenovoOaidProvider extends BaseOaidProvider {

    @Override
    public void init(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService");
        try {
            ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, final IBinder service) {
                    Logger.i("Identifier", "lenovo openid service connected");
                    // The binder call blocks, so it runs on a worker rather than the main thread.
                    ThreadPool.getInstance().runTask(ThreadBiz.CS, "lenovo_oaid", () -> {
                        readOaid(service);
                        context.unbindService(this);
                    });
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Logger.i("Identifier", "lenovo openid service disconnected");
                }
            };
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logger.logException("Identifier", e);
        }
    }

    @Override
    public String getOaid() {
        return oaid;
    }

    private void readOaid(IBinder iBinder) {
        try {
            IDeviceIdService deviceIdService = IDeviceIdService.Stub.asInterface(iBinder);
            oaid = deviceIdService.getDeviceId();
            Logger.formatInfo("Identifier", "oaid is: %s", oaid);
            saveOaid(oaid);
        } catch (Exception e) {
            Logger.logException("Identifier", e);
        }
        supported = true;
    }
}
