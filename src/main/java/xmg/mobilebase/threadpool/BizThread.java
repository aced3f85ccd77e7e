/*
 * Thread tied to a business, named by ThreadUtils.buildThreadName. Inside run it registers its
 * Java id, kernel thread id and name with ThreadUtils, so the kernel id is this thread's own,
 * before it runs its target.
 */
package xmg.mobilebase.threadpool;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BizThread extends Thread {

    @NonNull
    ThreadBiz biz;

    @SuppressLint({"NewThread"})
    public BizThread(@NonNull ThreadBiz biz, @Nullable Runnable target, @NonNull String name) {
        super(target, ThreadUtils.buildThreadName(biz, name));
        this.biz = biz;
    }

    // java.lang.Thread, java.lang.Runnable
    @Override
    public final void run() {
        ThreadUtils.registerThread(getId(), android.os.Process.myTid(), getName());
        super.run();
    }
}
