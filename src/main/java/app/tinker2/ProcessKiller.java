/*
 * Kills the app's processes on a configured trigger. onTrigger acts only when the instance is
 * enabled and the trigger equals triggerCode. Trigger 2 kills at once, and trigger 3 kills in the
 * completion callback of a TinkerKillFlow.Task. killProcesses does anything only when pendingKill
 * or forceKill is set.
 */
package app.tinker2;

import android.annotation.SuppressLint;
import android.content.Context;

import app.tinker.TinkerManager;

import killflow.TinkerKillFlow;

import com.tencent.tinker.loader.shareutil.ShareTinkerInternals;

import app.config6.AppContext;

public class ProcessKiller {
    /**
     * The context is captured once, when the singleton is built.
     */
    private Context context = AppContext.getContext();
    /**
     * This field is static, so setForceKill on the instance changes it for every caller.
     */
    public static boolean forceKill = false;
    private static boolean pendingKill = false;
    private int triggerCode;
    private boolean enabled;

    public void killProcesses() {
        if (pendingKill || forceKill) {
            if (pendingKill) {
                TinkerManager.prepareKill(context);
            }
            // Other processes are killed first, because killing this pid ends execution here.
            ShareTinkerInternals.killAllOtherProcess(context);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void onTrigger(int trigger) {
        if (!enabled) {
            return;
        }

        // triggerCode defaults to 0, and trigger 0 does nothing.
        if (trigger != triggerCode) {
            return;
        }

        switch (trigger) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                killProcesses();
                break;
            case 3:
                // The kill happens only when the task reports completion through onComplete.
                new TinkerKillFlow.Task(context, new TinkerKillFlow.Task.Callback() {
                    @Override
                    public void onComplete() {
                        killProcesses();
                    }
                });
                break;
            default:
                break;
        }
    }

    private ProcessKiller() {
    }

    public static ProcessKiller getInstance() {
        return InstanceHolder.instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setForceKill(boolean flag) {
        forceKill = flag;
    }

    public void setTriggerCode(int code) {
        this.triggerCode = code;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The instance is created once, on the first getInstance call, when the JVM initializes this
     * holder class.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final ProcessKiller instance = new ProcessKiller();
    }
}
