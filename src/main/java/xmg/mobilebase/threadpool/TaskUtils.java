/*
 * Helpers that report no name and no urgency for any task: findTaskName returns null and
 * isTaskUrgent returns false for every input.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.Nullable;

public final class TaskUtils {

    @Nullable
    public static String findTaskName(NamedTask task) {
        return null;
    }

    public static boolean isTaskUrgent(NamedTask task) {
        return false;
    }
}
