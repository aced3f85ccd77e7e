/*
 * Holds network settings for the player and declares the native hooks that go with them. The
 * private constructor reads two thresholds from ConfigCenter, each with a string default and a
 * matching numeric second argument to parseInt. Field initializers read the IPv6 error limit and
 * the downgrade error code the same way. The constructor also assembles a user-agent fragment from
 * a fixed platform tag and the app version. Native methods cover bitrate matching, speed-evaluator
 * checks, host downgrade and network-change updates, and isAvailable, as written, always returns
 * false.
 */
package com.media.tronplayer.net;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import xmg.mobilebase.media_core_api.AppInfo;
import xmg.mobilebase.media_core_api.Callback2;
import xmg.mobilebase.media_core_api.ConfigCenter;
import xmg.mobilebase.media_core_api.ServiceHolder;

public class PlayerNetManager {
    private final int video302EtagErrCount;
    private final int video302HostCount;
    private final String userAgent;
    private AtomicInteger retryCount;
    private ConcurrentHashMap<String, Integer> hostErrorCounts;
    private final Callback2 netListener;

    private final AtomicInteger ipv6ErrorCount = new AtomicInteger(0);
    private final AtomicBoolean ipv6Downgraded = new AtomicBoolean(false);

    private final int maxIpv6Error = ServiceHolder.getInstance()
            .parseInt(ConfigCenter.getInstance().getString("player_base.max_ipv6_error", "3"),3);

    private final String ipv6DowngradeErrorCode = ConfigCenter.getInstance()
            .getString("player_base.ipv6_downgrade_error_code", "");

    private AtomicBoolean speedEvaluatorFlag;
    private final boolean disabled;

    /**
     * Returns "tag/value " with a trailing space so parts can be concatenated, or "" when either
     * argument is null or empty; for example ("phh_plat", "0") gives "phh_plat/0 ".
     */
    private String buildAgentPart(String tag, String value){
        if(TextUtils.isEmpty(tag)||TextUtils.isEmpty(value)){
            return "";
        }
        return tag + "/" + value + " ";
    }

    private PlayerNetManager() {
        disabled = false;
        video302EtagErrCount = ServiceHolder.getInstance().parseInt(ConfigCenter.getInstance().getValue("player_net.video_302_etag_err_cnt", "1"),1);
        video302HostCount = ServiceHolder.getInstance().parseInt(ConfigCenter.getInstance().getValue("player_net.video_302_host_cnt", "3"),3);
        retryCount = new AtomicInteger();
        hostErrorCounts = new ConcurrentHashMap<>();
        netListener = new Callback2() {};
        speedEvaluatorFlag = new AtomicBoolean(false);
        // With app version V the result is "phh_plat/0 aapv/V "; a null or empty version drops the
        // second part and leaves "phh_plat/0 ".
        this.userAgent = buildAgentPart("phh_plat","0") + buildAgentPart("aapv", AppInfo.getInstance().getAppVersion());
        isAvailable();
    }

    public synchronized boolean isAvailable() {
        return false;
    }

    private native int _getCurNetMatchBitrate(Object stream, int netType, int clarity,
                                              int streamType, int vidDegradeLevel);

    private native boolean _speedEvaluatorEnabled(int netType, int netSubType, int matchStreamType);

    private native void _updateDowngradeHost(String host, String getHost);
    private native void _updateNetChanged(boolean isNetworkChanged, boolean isVpnChanged, int netType, int netSubType);
}
