package factory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

/**
 * Creates instances through their no-arg constructor.
 */
public final class InstanceFactory {

    private InstanceFactory() {
    }

    /**
     * A new instance of the type, or null when it can't be made (logged).
     */
    @Nullable
    public static <T> T create(@NonNull Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            Logger.e("InstanceFactory", "create " + type.getName() + " failed", e);
            return null;
        }
    }
}
