package xmg.mobilebase.ipc.ipcinvoker.service;

import android.content.Context;

import cc.suitalk.ipcinvoker.BaseIPCService;

/**
 * IPC service of the Titan long-link process; other processes reach it under
 * getProcessName(context).
 */
public class TitanProcessIPCService extends BaseIPCService {

    public static String getProcessName(Context context) {
        return context.getPackageName() + ":titan";
    }
}
