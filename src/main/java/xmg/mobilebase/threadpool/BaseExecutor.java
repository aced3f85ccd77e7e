package xmg.mobilebase.threadpool;

/**
 * Base of the v2 executors, which build their own thread pool; the pool names its executor as
 * owner.
 */
public abstract class BaseExecutor {

    protected abstract void createExecutor();
}
