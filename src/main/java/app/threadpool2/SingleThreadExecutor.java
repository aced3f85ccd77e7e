/*
 * A ScheduledExecutor fixed at one thread of type SingleThread, with threads named Single-0,
 * Single-1 and so on.
 */
package app.threadpool2;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadType;

@Deprecated
public class SingleThreadExecutor extends ScheduledExecutor {
    public SingleThreadExecutor() {
        super(ThreadBiz.Reserved, null, 1, "Single-", ThreadType.SingleThread);
    }
}
