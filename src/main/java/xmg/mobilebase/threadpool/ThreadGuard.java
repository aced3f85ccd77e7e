/*
 * Admission check for ThreadTask values that returns true for every argument.
 */
package xmg.mobilebase.threadpool;

public final class ThreadGuard {
    public static boolean accept(ThreadTask arg) {
        return true;
    }
}
