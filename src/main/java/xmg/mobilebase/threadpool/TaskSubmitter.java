/*
 * Contract for handing a named Runnable, tagged with its business, to an executor.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

public interface TaskSubmitter {

    void submit(@NonNull ThreadBiz biz, @NonNull String name, @NonNull Runnable runnable);
}
