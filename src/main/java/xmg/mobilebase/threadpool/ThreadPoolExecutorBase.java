/*
 * Abstract base joining ThreadTrackerBase behaviour with the ScheduledBizExecutor contract; adds
 * no members.
 */
package xmg.mobilebase.threadpool;

public abstract class ThreadPoolExecutorBase extends ThreadTrackerBase implements ScheduledBizExecutor {
}
