/*
 * HandlerThread named through ThreadUtils.buildThreadName from its biz and given name; on its own
 * thread it registers its Java id, kernel tid and name before looping.
 */
package xmg.mobilebase.threadpool;

import android.os.HandlerThread;

import androidx.annotation.NonNull;

final class BizHandlerThread extends HandlerThread {
    @NonNull
    ThreadBiz biz;

    public BizHandlerThread(@NonNull ThreadBiz biz, @NonNull String threadName) {
        super(ThreadUtils.buildThreadName(biz, threadName));
        this.biz = biz;
    }

    @Override
    public final void run() {
        ThreadUtils.registerThread(this.getId(), android.os.Process.myTid(), this.getName());
        super.run();
    }
}
