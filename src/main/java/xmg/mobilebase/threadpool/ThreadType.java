package xmg.mobilebase.threadpool;

/**
 * Kind of thread a task runs on; ScenarioTracker keeps one count per type, by ordinal.
 */
public enum ThreadType {
    MainThread,
    WorkerHandlerThread,
    BizHandlerThread,
    IoThread,
    ComputeThread,
    NonBlockThread,
    ScheduledThread,
    SingleThread
}
