/*
 * Static entry point for the push module. init hands the account provider to the PushTokenHelper
 * singleton, which starts token reporting. Click handling goes through one shared
 * PushClickDispatcher, whose listeners are added and removed here.
 */
package com.melvetor.bg.push;

import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.push_interface.model.PushClickEntity;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

/**
 * 推送模块实现类-管理类
 */
public class PushManager {
    //点击分发器
    static PushClickDispatcher dispatcher = new PushClickDispatcher();


    /**
     * 初始化推送模块，并开始上报推送token
     */
    public static void init(Context context, PushAccountProvider accountProvider) {
        //推送必备初始化工作
        prepare(context);
        // The helper stores the provider and starts a first token report on a worker thread.
        PushTokenHelper.getInstance().init(accountProvider);
    }

    /**
     * 解析通知点击的intent，开关关闭时忽略
     */
    public static void parseClickIntent(Intent intent) {
        // A null intent is ignored without logging.
        if (intent == null) {
            return;
        }
        // Click parsing runs only when the remote-config flow control "push.offline_enabled"
        // passes; otherwise the click is logged and dropped.
        if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("push.offline_enabled", true)) {
            Log.info("PushManager", "parseClickIntent ignore due to gray");
            return;
        }
        dispatcher.parseIntent(intent);
    }

    public static void addClickListener(ResultCallback<PushClickEntity> callback) {
        dispatcher.addListener(callback);
    }


    /**
     * 推送模块必要的初始化工作
     */
    private static void prepare(Context context) {
    }

    public static void removeClickListener(ResultCallback<PushClickEntity> callback) {
        dispatcher.removeListener(callback);
    }
}
