package xmg.mobilebase.ipc.ipcinvoker.service;

import android.content.Context;

import cc.suitalk.ipcinvoker.BaseIPCService;

/**
 * IPC service of the main process (named as the package); other processes reach it under
 * getProcessName(context).
 */
public class MainProcessIPCService extends BaseIPCService {

    public static String getProcessName(Context context) {
        return context.getPackageName();
    }
}
