/*
 * Route registry whose getRoutes returns its own copy of the map given at construction; null gives
 * an empty map, and changes made to the returned map alter this registry.
 */
package config.model;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import almighty.module.ServiceRegistry;
import frame.Frame;

public class ConfigMap extends ServiceRegistry {

    protected Map<String, Frame> map = new HashMap<>();

    public ConfigMap(Map<String, Frame> map) {
        if (map != null) {
            this.map.putAll(map);
        }
    }

    @NonNull
    @Override
    public Map<String, Frame> getRoutes() {
        return map;
    }
}
