// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): the context and process
// facts the library works with. Obfuscated name: cc.suitalk.ipcinvoker.m
// (a = isMainProcess, b = getApplication, c = getContext, d = getCurrentProcessName,
// i = isProcessAlive).
package cc.suitalk.ipcinvoker;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

public final class IPCInvokeLogic {

    private static volatile Context context;

    private IPCInvokeLogic() {
    }

    static void setContext(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    /** The context given at setup, else the running application; null when neither is known. */
    public static Context getContext() {
        Context ctx = context;
        return ctx != null ? ctx : getApplication();
    }

    /** The running application, read from the framework; null when there is none yet. */
    public static Application getApplication() {
        Context ctx = context;
        if (ctx instanceof Application) {
            return (Application) ctx;
        }
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            return (Application) activityThread.getMethod("currentApplication").invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getCurrentProcessName() {
        String name = null;
        try {
            name = Application.getProcessName();
        } catch (Throwable ignored) {
        }
        if (TextUtils.isEmpty(name)) {
            Context ctx = getContext();
            name = ctx != null ? ctx.getPackageName() : null;
        }
        return name;
    }

    /** The main process is the one named as the package. */
    public static boolean isMainProcess() {
        Context ctx = getContext();
        return ctx != null && TextUtils.equals(ctx.getPackageName(), getCurrentProcessName());
    }

    /**
     * Whether calls to the process can run: the current process, or one whose IPC service was bound
     * at setup (all of them run in this process here).
     */
    public static boolean isProcessAlive(Context ctx, String process) {
        if (TextUtils.isEmpty(process)) {
            return false;
        }
        return TextUtils.equals(process, getCurrentProcessName()) || IPCInvoker.hasService(process);
    }
}
