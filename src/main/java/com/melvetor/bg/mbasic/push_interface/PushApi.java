package com.melvetor.bg.mbasic.push_interface;

import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;
import com.melvetor.bg.mbasic.push.base.ChannelType;
import com.melvetor.bg.mbasic.push_interface.model.PushClickEntity;

import java.util.Map;

import push.channel.PushChannelCallback;
import pushapi.PushProvider;

/**
 * Vendor push: channel registration, tokens and notification clicks.
 */
@Api(isSingleton = true)
public interface PushApi {
    void init(Context context, PushProvider pushProvider);

    void register(PushChannelCallback callback);

    void unRegister(PushChannelCallback callback);

    boolean isSupported(Context context, ChannelType type);

    ChannelType getDefaultChannel();

    Map<ChannelType, String> getRegIdMap();

    String getRegId(ChannelType type);

    /**
     * The click a notification's intent carries; null when the intent is no notification click.
     */
    PushClickEntity tryParseNotificationIntent(Intent intent);

    void setRetryEnabled(boolean enabled, int maxCount);
}
