package app.titan;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.netmonitor.AppInfoProvider;
import app.netmonitor.ByteMessageCallback;
import app.netmonitor.ConnectionChangeListener;
import app.netmonitor.StringMessageCallback;
import log.Logger;
import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener;
import xmg.mobilebase.basiccomponent.titan.push.ITitanPushHandler;
import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;

/**
 * Starts the app's long link (Titan) with the app's info and hands the app's changes to it: the
 * foreground state, login and device changes, push confirmations, the push handlers of each cmd
 * and the link's connection state. NetworkApiImpl creates one and calls init on a worker thread.
 * The link itself is the Titan SDK; its link info comes from the AppInfoProvider that
 * NetworkConfigManager holds.
 */
public class TitanInitializer {
    private static final String TAG = "TitanInitializer";

    private static final String CONNECTION_LISTENER_KEY = "TitanInitializer";

    private volatile AppInfoProvider provider;

    /**
     * One Titan push handler per cmd, holding the string and the binary callback of that cmd.
     */
    private final SparseArray<PushHandler> pushHandlers = new SparseArray<>();

    public void init(@NonNull AppInfoProvider provider) {
        this.provider = provider;
        Logger.infoFormat(TAG, "init region:%s, domains:%s, ips:%s, connected:%s", provider.getRegion(),
                Arrays.toString(provider.getDomainList()), Arrays.toString(provider.getIpList()), Titan.isConnected());
        Titan.onAppInfoChange();
    }

    /**
     * Login or logout: the link carries the user's id and token, read again from the provider.
     */
    public void onAppInfoChange() {
        AppInfoProvider p = provider;
        Logger.infoFormat(TAG, "onAppInfoChange uid:%s", p == null ? null : p.getUid());
        Titan.onAppInfoChange();
    }

    public void onDeviceInfoChange(String source) {
        AppInfoProvider p = provider;
        Logger.infoFormat(TAG, "onDeviceInfoChange source:%s, deviceId:%s", source, p == null ? null : p.getDeviceId());
        Titan.onAppInfoChange();
    }

    public void onForeground(boolean foreground) {
        Logger.infoFormat(TAG, "onForeground:%s", foreground);
        Titan.setForeground(foreground);
    }

    /**
     * Tells the server that the push pushId of type cmd arrived.
     */
    public void confirmPush(int cmd, String pushId, String acceptOrigin) {
        Logger.infoFormat(TAG, "confirmPush cmd:%d, pushId:%s", cmd, pushId);
        Titan.confirmPush(cmd, pushId, acceptOrigin);
    }

    public void registerPushHandler(int cmd, StringMessageCallback callback) {
        getPushHandler(cmd).stringCallback = callback;
    }

    public void registerBinaryPushHandler(int cmd, ByteMessageCallback callback) {
        getPushHandler(cmd).byteCallback = callback;
    }

    /**
     * The listener hears the changes of the link's connection state (a later listener replaces it).
     */
    public void setConnectionListener(final ConnectionChangeListener listener) {
        if (listener == null) {
            return;
        }
        Titan.registerConnectionStatusChangeListener(CONNECTION_LISTENER_KEY, new TitanConnectionStatusChangeListener.Stub() {
            @Override
            public void onConnectionChange(int status, String msg) {
                Logger.infoFormat(TAG, "onConnectionChange status:%d, msg:%s", status, msg);
                listener.onConnectionChanged(status);
            }
        });
    }

    @NonNull
    private PushHandler getPushHandler(int cmd) {
        synchronized (pushHandlers) {
            PushHandler handler = pushHandlers.get(cmd);
            if (handler == null) {
                handler = new PushHandler();
                pushHandlers.put(cmd, handler);
                Titan.registerTitanPushHandler(cmd, handler);
            }
            return handler;
        }
    }

    /**
     * Hands a push of its cmd to the string callback, else to the binary one (the body as UTF-8).
     * The push counts as taken when the callback says so.
     */
    private static class PushHandler implements ITitanPushHandler {
        volatile StringMessageCallback stringCallback;
        volatile ByteMessageCallback byteCallback;

        @Override
        public boolean handleMessage(TitanPushMessage message) {
            StringMessageCallback sc = stringCallback;
            if (sc != null) {
                return sc.onString(message.bizType, message.subBizType, message.msgId, message.msgBody);
            }
            ByteMessageCallback bc = byteCallback;
            if (bc != null) {
                byte[] bytes = message.msgBody == null ? null : message.msgBody.getBytes(StandardCharsets.UTF_8);
                return bc.onBytes(message.bizType, message.subBizType, message.msgId, bytes);
            }
            return false;
        }
    }
}
