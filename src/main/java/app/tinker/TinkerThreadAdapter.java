/*
 * Routes Tinker's thread requests onto the app's shared ThreadPool under the Tinker biz, using one
 * fixed task name for both forms.
 */
package app.tinker;

import com.tencent.tinker.loader.shareutil.ShareTinkerThread;

import java.util.concurrent.TimeUnit;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class TinkerThreadAdapter implements ShareTinkerThread.TinkerThreadImp {
    @Override
    public void run(Runnable runnable) {
        ThreadPool.getInstance().postTask(ThreadBiz.Tinker, "TinkerThreadImp#run", runnable);
    }

    @Override
    public void run(Runnable runnable, int i) {
        // The int argument is used as a delay in milliseconds before the runnable runs.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.Tinker, "TinkerThreadImp#run", runnable, i, TimeUnit.MILLISECONDS);
    }
}
