/*
 * Reports process facts across Android versions, using android.os.Process on newer releases and a
 * caller fallback or a reflective runtime query on older ones.
 */
package xmg.mobilebase.apm.common;

import android.os.Build;
import android.os.Process;

import java.lang.reflect.Method;

public class ProcessUtils {
    public static long getStartElapsedRealtime(long fallback) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Process.getStartElapsedRealtime() : fallback;
    }

    public static boolean is64Bit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Process.is64Bit();
        }
        // Below API 23 it asks VMRuntime through reflection; any failure or non-Boolean result
        // counts as 32-bit.
        try {
            Class<?> vm = Class.forName("dalvik.system.VMRuntime");
            Method m = vm.getMethod("getRuntime");
            Object vmRuntime = m.invoke(null);

            m = vm.getMethod("is64Bit");
            Object is64Bit = m.invoke(vmRuntime);
            if (is64Bit instanceof Boolean) {
                return (Boolean) is64Bit;
            }

            return false;
        } catch (Exception e) {
            // reflection unavailable: treat as 32-bit
        }
        return false;
    }

}
