package com.melvetor.bg.mbasic.moduleapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Module service lookup. Implementations are found through ServiceLoader (the META-INF/services
 * entries that @AutoService writes); an implementation given to register takes their place.
 */
public final class ModuleApi {
    private static final String TAG = "ModuleApi";

    /**
     * Implementations given by register; they win over the ServiceLoader ones.
     */
    private static final ConcurrentHashMap<Class<?>, Object> registered = new ConcurrentHashMap<>();

    /**
     * Shared implementations of the interfaces marked @Api(isSingleton = true).
     */
    private static final ConcurrentHashMap<Class<?>, Object> singletons = new ConcurrentHashMap<>();

    private ModuleApi() {
    }

    /**
     * Registers impl for api; later lookups return it.
     */
    public static <T> void register(@NonNull Class<T> api, @NonNull T impl) {
        registered.put(api, impl);
        Log.info(TAG, "register %s -> %s", api.getName(), impl.getClass().getName());
    }

    /**
     * Returns the implementation of api, or null when there is none.
     */
    public static <T> T get(@NonNull Class<T> api) {
        Object impl = registered.get(api);
        if (impl != null) {
            return api.cast(impl);
        }
        Api annotation = api.getAnnotation(Api.class);
        if (annotation == null || !annotation.isSingleton()) {
            return load(api);
        }
        impl = singletons.get(api);
        if (impl == null) {
            synchronized (singletons) {
                impl = singletons.get(api);
                if (impl == null) {
                    impl = load(api);
                    if (impl != null) {
                        singletons.put(api, impl);
                    }
                }
            }
        }
        return api.cast(impl);
    }

    public static <T> T getApi(@NonNull Class<T> api) {
        return get(api);
    }

    @Nullable
    private static <T> T load(Class<T> api) {
        try {
            Iterator<T> iterator = ServiceLoader.load(api, api.getClassLoader()).iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
        } catch (ServiceConfigurationError e) {
            Log.errorWithThrowable(TAG, "load " + api.getName(), e);
        }
        Log.error(TAG, "no implementation of %s", api.getName());
        return null;
    }
}
