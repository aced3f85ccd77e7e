/*
 * Chooses the device's push channels, drives their registration, and turns the results into stored
 * tokens and callback notifications. init keeps the context and provider and fills the enabled
 * channel set, either from the provider's list or from the single default channel picked by ROM
 * detection. register then walks every channel in the shared registry, initializing and
 * registering the enabled ones and unregistering the rest. One shared listener receives channel
 * events, saves non-empty tokens in PushTokenStore and hands results to the waiting callbacks.
 * getRegIdMap and getRegId read the saved tokens back, and tryParseNotificationIntent turns a
 * notification-click intent into a click entity.
 */
package com.melvetor.bg.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.push.base.ChannelType;
import com.melvetor.bg.mbasic.push.base.PushChannel;
import com.melvetor.bg.mbasic.push_interface.PushApi;
import com.melvetor.bg.mbasic.push_interface.model.PushClickEntity;
import com.google.auto.service.AutoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import com.melvetor.bg.base.util.RomUtil;
import pushchannel.PushChannelListener;
import pushchannel.PushChannelRegistry;
import pushchannel.PushConfig;
import pushchannel.XiaomiPushChannel;

import push.channel.PushChannelCallback;
import pushapi.PushProvider;
import push.channel.PushResult;

/**
 * 推送模块的核心功能
 * 1、初始化通道信息
 */
@AutoService(PushApi.class)
public class PushApiImpl implements PushApi {
    static final String TAG = "PushApiImpl";
    private Context context;
    private PushProvider pushProvider;
    /**
     * Channel types that register() registers; every other channel in the registry is
     * unregistered. Filled only by init, so it stays empty until init runs.
     */
    private Set<ChannelType> enabledChannelTypes = new HashSet<>();
    /**
     * Callbacks waiting for the next registration result. It is a HashSet, so adding an equal
     * callback again before a result arrives queues it once. It is emptied on every result.
     */
    private Set<PushChannelCallback> resultCallbackSet = new HashSet<>();
    /**
     * Default channel, computed by getDefaultChannel on its first call and returned unchanged
     * afterwards.
     */
    private ChannelType channelType;

    @Override
    public ChannelType getDefaultChannel() {
        // Huawei and Oppo ROMs map straight to their own channel. On a Vivo ROM whose registry
        // channel is absent or reports unsupported, the result is XIAOMI. Every other ROM also
        // gets XIAOMI.
        if (channelType == null) {
            if (RomUtil.isHuawei()) {
                channelType = ChannelType.HUAWEI;
            } else if (RomUtil.isOppo()) {
                channelType = ChannelType.OPPO;
            } else if (RomUtil.isVivo()) {
                // Uses the context field, which init sets.
                if (isSupported(context, ChannelType.VIVO)) {
                    channelType = ChannelType.VIVO;
                } else {
                    channelType = ChannelType.XIAOMI;
                }
            } else {
                channelType = ChannelType.XIAOMI;
            }
        }
        return channelType;
    }

    @NonNull
    @Override
    public Map<ChannelType, String> getRegIdMap() {
        Map<ChannelType, String> tokenMap = new HashMap<>();
        List<ChannelType> typeList = new ArrayList<>(enabledChannelTypes);
        // With nothing enabled, as before init, the default channel is queried instead.
        if (typeList.isEmpty()) {
            typeList.add(getDefaultChannel());
        }

        // Only channels with a non-empty stored token appear. For example, enabled {HUAWEI,
        // XIAOMI} with only a XIAOMI token saved yields a one-entry map.
        for (ChannelType channelType : typeList) {
            String token = PushTokenStore.getToken(channelType);
            if (!TextUtils.isEmpty(token)) {
                tokenMap.put(channelType, token);
            }
        }
        return tokenMap;
    }

    @Override
    public void init(Context context, PushProvider pushProvider) {
        this.context = context;
        this.pushProvider = pushProvider;

        // Platform notification channels exist only from API 26 (Android O), so the initializer is
        // skipped on older devices.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pushProvider.getChannelInitializer().initChannels();
        }

        // The provider's list is used unless it asks for default-only or returns null. The set is
        // cleared first, so a repeated init replaces the old types rather than merging with them.
        if (!this.pushProvider.isDefaultChannelOnly() && this.pushProvider.getChannelTypes() != null) {
            enabledChannelTypes.clear();
            enabledChannelTypes.addAll(this.pushProvider.getChannelTypes());
        } else {
            enabledChannelTypes.clear();
            enabledChannelTypes.add(getDefaultChannel());
        }

        PushConfig pushConfig = PushConfig.INSTANCE;
        pushProvider.getConfig();
        // 始终抛出 NullPointerException
        throw null;
    }

    @Override
    public boolean isSupported(Context context, ChannelType type) {
        PushChannel channel = PushChannelRegistry.INSTANCE.getChannel(type);
        // A type with no channel in the registry counts as unsupported.
        return channel != null && channel.isSupported(context);
    }

    @Override
    public void unRegister(PushChannelCallback callback) {

    }

    @Override
    public void register(PushChannelCallback callback) {
        // register needs the context and provider from init. Without them it returns early, and
        // the callback is not stored.
        if (pushProvider == null || context == null) {
            Log.error(TAG, "register fail due to not init");
            return;
        }

        // A null callback is allowed: registration still runs, but nobody is notified.
        if (callback != null) {
            resultCallbackSet.add(callback);
        }

        // 分别尝试注册
        PushChannelRegistry.INSTANCE.setListener(getListener());
        // The listener is set before any channel registers, so early results reach
        // notifyRegisterResult. getListener returns the same instance on every call.
        PushChannelRegistry registry = PushChannelRegistry.INSTANCE;
        Iterator<PushChannel> iterator = registry.iterator();
        while (iterator.hasNext()) {
            PushChannel pushChannel = iterator.next();
            // Channels outside the enabled set are unregistered, so after a switch to default-only
            // the other channels are turned off on the next register.
            if (enabledChannelTypes.contains(pushChannel.getType())) {
                pushChannel.init(context);
                pushChannel.register(context);
            } else {
                pushChannel.unRegister(context);
            }
        }

        Log.info(TAG, "register finish");
    }

    /**
     * Created lazily by getListener and reused, so the registry always receives the same listener
     * object.
     */
    PushChannelListener commonPushListener;

    @NotNull
    private PushChannelListener getListener() {
        if (commonPushListener == null) {
            PushChannelListener pushChannelListener = new PushChannelListener() {
                @Override
                public void onRegisterFailure(@NotNull Context context, @NotNull ChannelType channelType, int code, @NotNull String errMsg) {
                    Log.info(TAG, "onRegisterFailure channelType=%s,errCode=%s,errMsg=%s", channelType, code, errMsg);
                    // A failure leaves any earlier stored token for the channel in place, so
                    // getRegIdMap can still return it.
                    notifyRegisterResult(channelType, PushResult.failure(code, errMsg));
                }

                @Override
                public void onRegisterSuccess(@NotNull Context context, @NotNull ChannelType channelType, @NotNull String token) {
                    Log.info(TAG, "onRegisterSuccess channelType=%s,token=%s", channelType, token);
                    PushResult<String> pushResult = PushResult.success(token);
                    // An empty token is still reported as success, but it is not stored, so
                    // getRegIdMap leaves that channel out.
                    if (!TextUtils.isEmpty(token)) {
                        PushTokenStore.saveToken(channelType, token);
                    }
                    notifyRegisterResult(channelType, pushResult);
                }

                @Override
                public void onUnRegisterFailure(@NotNull Context context, @NotNull ChannelType channelType, int errCode, @NotNull String errMsg) {

                }

                @Override
                public void onUnRegisterSuccess(@NotNull Context context, @NotNull ChannelType channelType) {

                }

                @Override
                public void onMessageReceived(@NotNull Context context, @NotNull ChannelType channelType, @NotNull String message) {
                    // Message and notification events are only logged here.
                    Log.info(TAG, "onMessageReceived channelType=%s,message=%s", channelType, message);
                }


                @Override
                public void onNotificationReceived(@NotNull Context context, @NotNull ChannelType channelType, @NotNull String message) {
                    Log.info(TAG, "onNotificationReceived channelType=%s,message=%s", channelType, message);
                }

                @Override
                public void onPassThroughMessageReceived(@NotNull Context context, @NotNull ChannelType channelType, @NotNull String message) {

                }
            };
            commonPushListener = pushChannelListener;
            return pushChannelListener;
        }
        return commonPushListener;
    }

    private void notifyRegisterResult(ChannelType type, PushResult<String> pushResult) {
        // Callbacks are one-shot. The set is copied and cleared before any callback is invoked, so
        // a callback that calls register() again queues itself for a later result without
        // disturbing this loop. With several enabled channels, the first result delivered takes
        // all queued callbacks, and later results find the set empty.
        List<PushChannelCallback> callbackList = new ArrayList<>(resultCallbackSet);
        resultCallbackSet.clear();
        for (PushChannelCallback channelCallback : callbackList) {
            channelCallback.onChannelResult(type, pushResult);
        }
    }

    @Override
    public PushClickEntity tryParseNotificationIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        PushClickEntity entity = null;
        // key is 0 only when the intent's "fromNotification" extra is exactly the string "true". A
        // missing extra or any other value gives -1.
        int key = "true".equals(IntentUtils.getStringExtra(intent, "fromNotification")) ? 0 : -1;
        if (key == 0) {
            Log.info(TAG, "tryParseNotificationIntent extra bundle=" + StringUtil.bundleToString(intent.getExtras()));
            entity = PushClickParser.intentToClickEntity(intent);
        } else if (RomUtil.isXiaomi()) {
            PushChannel channel = PushChannelRegistry.INSTANCE.getChannel(ChannelType.XIAOMI);
            if (channel instanceof XiaomiPushChannel) {
                Bundle bundle = ((XiaomiPushChannel) channel).tryParseNotificationIntent(intent);
                if (!bundle.isEmpty()) {
                    Log.info(TAG, "tryParseNotificationIntent xiaomi bundle=" + StringUtil.bundleToString(bundle));
                    entity = PushClickParser.miBundleToClickEntity(bundle, intent);
                }
            }
        }
        // Null when neither path produced an entity.
        return entity;
    }

    @Override
    public String getRegId(ChannelType type) {
        // Reads the stored token directly, whether or not the type is enabled.
        return PushTokenStore.getToken(type);
    }

    @Override
    public void setRetryEnabled(boolean enabled, int maxCount) {

    }
}
