/*
 * Marker type extending NamedTask; ThreadGuard.accept takes it as its argument.
 */
package xmg.mobilebase.threadpool;

public interface ThreadTask extends NamedTask {

}
