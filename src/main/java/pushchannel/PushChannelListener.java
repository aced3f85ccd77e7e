/*
 * Callbacks a vendor push channel makes back into the app; each carries the Context and the
 * ChannelType that raised it, so one listener can serve every channel.
 */
package pushchannel;

import android.content.Context;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.push.base.ChannelType;

/**
 * What the vendor push channels report: registration results and arriving messages.
 */
public interface PushChannelListener {
    void onRegisterSuccess(@NonNull Context context, @NonNull ChannelType channelType, @NonNull String token);

    /**
     * code comes from the channel; XiaomiPushChannel passes -1 when its vendor SDK is absent.
     */
    void onRegisterFailure(@NonNull Context context, @NonNull ChannelType channelType, int code, @NonNull String errMsg);

    void onUnRegisterSuccess(@NonNull Context context, @NonNull ChannelType channelType);

    void onUnRegisterFailure(@NonNull Context context, @NonNull ChannelType channelType, int errCode, @NonNull String errMsg);

    /**
     * Three message kinds each get their own callback; which one fires is up to the channel.
     */
    void onMessageReceived(@NonNull Context context, @NonNull ChannelType channelType, @NonNull String message);

    void onNotificationReceived(@NonNull Context context, @NonNull ChannelType channelType, @NonNull String message);

    void onPassThroughMessageReceived(@NonNull Context context, @NonNull ChannelType channelType, @NonNull String message);
}
