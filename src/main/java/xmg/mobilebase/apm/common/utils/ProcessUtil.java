/*
 * Holds only one private native method, which takes a process id.
 */
package xmg.mobilebase.apm.common.utils;

public class ProcessUtil {

    private static native void k(int pid);
}
