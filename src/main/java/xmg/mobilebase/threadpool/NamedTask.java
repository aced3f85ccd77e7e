/*
 * Runnable that can report a name, which may be null, and whether it is urgent.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.Nullable;

public interface NamedTask extends Runnable {
    @Nullable
    String getTaskName();

    boolean isUrgent();
}
