/*
 * Implements the network module API and is registered as a NetworkApi service through AutoService.
 * init passes the supplied config to shared singletons: the config manager, the cached net status,
 * the DNS delegate provider, the global event listener factory and the URL checker. initTitan has
 * to come before the Titan methods: it creates the TitanInitializer, and until then each
 * forwarding method returns without doing anything, so those earlier calls are dropped, not
 * queued. The initializer's own init runs later on a ThreadUtil2 worker, but the field is set
 * before that task is queued, so calls made in between are forwarded to an initializer whose init
 * may still be pending.
 */
package com.melvetor.bg.mbasic.network;

import com.google.auto.service.AutoService;

import app.network8.NetworkMonitor;

import app.dns.DnsDelegateImpl;

import app.netmonitor.AppInfoProvider;
import app.netmonitor.ByteMessageCallback;
import app.netmonitor.ConnectionChangeListener;
import app.netmonitor.NetworkChangeRegistry;
import app.netmonitor.NetworkConfig;
import app.netmonitor.NetworkConfigManager;
import app.netmonitor.StringMessageCallback;

import net.dorraro.CachedNetStatus;
import net.dorraro.NetStatusProvider;

import okhttp3.OkHttpClient;

import netevent.EventListenerFactory;
import app.netfilter.UrlChecker;

import app.thread.ThreadUtil2;

import app.titan.TitanInitializer;

import xmg.mobilebase.basekit.http.dns.DnsDelegateProvider;

@AutoService(NetworkApi.class)
public class NetworkApiImpl implements NetworkApi {

    /**
     * Null until initTitan runs; every Titan-related method checks it first and does nothing while
     * it is null.
     */
    private TitanInitializer titanInitializer;

    @Override
    public void confirmPush(int cmd, String pushId, String acceptOrigin) {
        if (titanInitializer == null) {
            return;
        }
        titanInitializer.confirmPush(cmd, pushId, acceptOrigin);
    }

    @Override
    public NetworkChangeRegistry connectivityService() {
        // Both getters hand back process-wide singleton instances, not objects owned by this
        // class.
        return NetworkMonitor.getInstance();
    }

    @Override
    public NetStatusProvider netStatus() {
        return CachedNetStatus.getInstance();
    }

    @Override
    public void init(NetworkConfig networkConfig, boolean isMainProcess) {
        NetworkConfigManager.getInstance().setConfig(networkConfig);
        CachedNetStatus.getInstance().setMainProcess(isMainProcess);
        DnsDelegateProvider.getInstance().setDelegateClass(DnsDelegateImpl.class);
        // The config's retry flag is passed on as the SSL socket close lock setting before the
        // global factory instance is installed.
        EventListenerFactory.setSslSocketCloseNeedLock(networkConfig.isRetryEnabled());
        EventListenerFactory.setGlobal(new EventListenerFactory());

        UrlChecker.init(networkConfig);
        UrlChecker.setBlackList(networkConfig.getBlackList());
    }

    @Override
    public void initTitan(final AppInfoProvider appInfoProvider) {
        NetworkConfigManager.getInstance().setListener(appInfoProvider);
        // Assigned on the calling thread before the background init is queued. A second initTitan
        // call replaces the instance and queues another init.
        titanInitializer = new TitanInitializer();
        ThreadUtil2.execute(new Runnable() {
            @Override
            public void run() {
                titanInitializer.init(appInfoProvider);
            }
        });
    }

    @Override
    public void onAuthInfoChanged(String userId, String authToken) {
        // Neither userId nor authToken is passed on; the initializer is only told that the app
        // info changed.
        if (titanInitializer == null) {
            return;
        }
        titanInitializer.onAppInfoChange();
    }

    @Override
    public void onDeviceInfoChanged(String source) {
        if (titanInitializer == null) {
            return;
        }
        titanInitializer.onDeviceInfoChange(source);
    }

    @Override
    public void onForeground(boolean foreground) {
        if (titanInitializer == null) {
            return;
        }
        titanInitializer.onForeground(foreground);
    }

    @Override
    public void registerTitanPushHandle(int cmd, StringMessageCallback props) {
        if (titanInitializer == null) {
            return;
        }
        titanInitializer.registerPushHandler(cmd, props);
    }


    @Override
    public void registerTitanBinaryPushHandle(int cmd, ByteMessageCallback props) {
        if (titanInitializer == null) {
            return;
        }
        titanInitializer.registerBinaryPushHandler(cmd, props);
    }

    @Override
    public void setOnTitanConnectionChanged(ConnectionChangeListener listener) {
        if (titanInitializer == null) {
            return;
        }
        titanInitializer.setConnectionListener(listener);
    }
}
