package process;

import android.content.Context;
import android.text.TextUtils;

import app.config6.AppContext;

import xmg.mobilebase.putils.AppUtils;

/**
 * Facts of this process that the start-up trace and the wake-up events carry: its name, whether it
 * is the main process, and the component that started it.
 */
public class ProcessInfo {

    /** Name of this process ("" until a Context is known). */
    public static String processName = "";

    private static int startComponentType = -1;

    private static String startComponentName = "";

    static {
        readProcessName();
    }

    private static void readProcessName() {
        Context context = AppContext.getContext();
        String name = AppUtils.getProcessName(context);
        if (!TextUtils.isEmpty(name)) {
            processName = name;
        }
    }

    /** Whether this process is the app's main one (named as the package). */
    public static boolean isMainProcess() {
        Context context = AppContext.getContext();
        if (context == null) {
            return false;
        }
        if (TextUtils.isEmpty(processName)) {
            readProcessName();
        }
        return TextUtils.equals(processName, context.getPackageName());
    }

    /** Kind of the component that started the process: activity 0, service 1, receiver 2, provider 3. */
    public static void setStartComponentType(int type) {
        startComponentType = type;
    }

    public static int getStartComponentType() {
        return startComponentType;
    }

    public static void setStartComponentName(String name) {
        startComponentName = name;
    }

    public static String getStartComponentName() {
        return startComponentName;
    }
}
