package xmg.mobilebase.ipc.ipcinvoker.service;

import android.content.Context;

import cc.suitalk.ipcinvoker.BaseIPCService;

/**
 * IPC service of the report process; other processes reach it under
 * getProcessName(context).
 */
public class ReportProcessIPCService extends BaseIPCService {

    public static String getProcessName(Context context) {
        return context.getPackageName() + ":report";
    }
}
