package com.melvetor.bg.mbasic.push.base;

import android.content.Context;

/**
 * One vendor push channel: whether the device supports it, and its registration.
 */
public interface PushChannel {
    ChannelType getType();

    boolean isSupported(Context context);

    void init(Context context);

    void register(Context context);

    void unRegister(Context context);
}
