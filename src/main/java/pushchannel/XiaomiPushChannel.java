package pushchannel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.push.base.ChannelType;
import com.melvetor.bg.mbasic.push.base.PushChannel;

/**
 * The Xiaomi push channel. It needs the vendor's push SDK, which this build does not carry: it is
 * supported on no device, and a registration fails with code -1 (reported to the listener).
 */
public class XiaomiPushChannel implements PushChannel {
    private static final String TAG = "XiaomiPushChannel";
    private static final int ERROR_NO_SDK = -1;

    private final PushChannelRegistry registry;

    XiaomiPushChannel(PushChannelRegistry registry) {
        this.registry = registry;
    }

    @Override
    public ChannelType getType() {
        return ChannelType.XIAOMI;
    }

    @Override
    public boolean isSupported(Context context) {
        return RomUtil.isXiaomi() && sdkPresent();
    }

    @Override
    public void init(Context context) {
        Log.info(TAG, "init sdkPresent=%s", sdkPresent());
    }

    @Override
    public void register(Context context) {
        PushChannelListener listener = registry.getListener();
        if (listener != null) {
            listener.onRegisterFailure(context, ChannelType.XIAOMI, ERROR_NO_SDK, "xiaomi push sdk not present");
        }
    }

    @Override
    public void unRegister(Context context) {
        PushChannelListener listener = registry.getListener();
        if (listener != null) {
            listener.onUnRegisterSuccess(context, ChannelType.XIAOMI);
        }
    }

    /**
     * The extras of a notification click intent, or an empty bundle when it has none.
     */
    public Bundle tryParseNotificationIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        return extras != null ? new Bundle(extras) : new Bundle();
    }

    private static boolean sdkPresent() {
        try {
            Class.forName("com.xiaomi.mipush.sdk.MiPushClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
