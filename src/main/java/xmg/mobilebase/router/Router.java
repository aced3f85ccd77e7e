package xmg.mobilebase.router;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;

/**
 * Looks up services by route name. A global service is the implementation of the asked interface
 * that the program registers for ServiceLoader (@AutoService); one instance per interface is kept.
 */
public final class Router {

    private static final Map<Class<?>, Object> globalServices = new ConcurrentHashMap<>();

    @NonNull
    private final String name;

    private Router(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public static Router build(@NonNull String name) {
        return new Router(name);
    }

    /**
     * The service registered for type, or null when the program registers none.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getGlobalService(@NonNull Class<T> type) {
        Object service = globalServices.get(type);
        if (service == null) {
            Iterator<T> iterator = ServiceLoader.load(type, type.getClassLoader()).iterator();
            if (!iterator.hasNext()) {
                Logger.w("Router", "no service for route %s (%s)", name, type.getName());
                return null;
            }
            globalServices.putIfAbsent(type, iterator.next());
            service = globalServices.get(type);
        }
        return (T) service;
    }
}
