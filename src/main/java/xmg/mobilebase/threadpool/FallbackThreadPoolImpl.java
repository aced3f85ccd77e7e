package xmg.mobilebase.threadpool;

/**
 * Delegate ThreadPool falls back to when no implementation class is set: the self-contained pools
 * and HandlerThreads of ThreadManagerImpl.
 */
class FallbackThreadPoolImpl extends ThreadManagerImpl {
}
