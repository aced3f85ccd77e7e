package services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Creates the implementation of a service interface that the program registers for
 * ServiceLoader (@AutoService); null when none is registered.
 */
public final class Services {

    private Services() {
    }

    @Nullable
    public static <T> T load(@NonNull Class<T> type) {
        Iterator<T> iterator = ServiceLoader.load(type, type.getClassLoader()).iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
}
