/*
 * Exposes a native check for whether the device supports half-precision floating point.
 */
package xmg.mobilebase.ai.pnn.session;

public class AiCpuUtilsJni {
    public static native boolean isSupportFp16();
}
