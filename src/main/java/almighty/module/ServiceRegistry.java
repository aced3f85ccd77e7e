/*
 * Declares an abstract source of a route map from string keys to Frame objects, and stores one
 * ModuleSource in a volatile static field.
 */
package almighty.module;

import androidx.annotation.NonNull;

import frame.Frame;

import java.util.Map;

public abstract class ServiceRegistry {
    private static volatile ModuleSource instance;

    @NonNull
    public abstract Map<String, Frame> getRoutes();

    public static void setInstance(@NonNull ModuleSource moduleSource) {
        instance = moduleSource;
    }

}
