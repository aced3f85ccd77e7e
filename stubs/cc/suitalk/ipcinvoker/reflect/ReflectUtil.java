// Stand-in for the IPCInvoker library (cc.suitalk.ipcinvoker, not served): creates objects by
// class name through their no-argument constructor. Obfuscated name: cc.suitalk.ipcinvoker.w_2
package cc.suitalk.ipcinvoker.reflect;

import android.util.Log;

import java.lang.reflect.Constructor;

public final class ReflectUtil {

    private static final String TAG = "IPC.ReflectUtil";

    private ReflectUtil() {
    }

    /**
     * A new instance of the named class, or null when the name is empty, the class is missing, is
     * not a parentClass, or has no usable no-argument constructor.
     */
    public static <T> T newInstance(String className, Class<T> parentClass) {
        if (className == null || className.length() == 0) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className, true, parentClass.getClassLoader());
            return newInstance(clazz, parentClass);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "newInstance: class not found " + className);
            return null;
        }
    }

    public static <T> T newInstance(Class<?> clazz, Class<T> parentClass) {
        if (clazz == null || !parentClass.isAssignableFrom(clazz)) {
            return null;
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return parentClass.cast(constructor.newInstance());
        } catch (Exception e) {
            Log.e(TAG, "newInstance " + clazz.getName() + " failed: " + e);
            return null;
        }
    }
}
