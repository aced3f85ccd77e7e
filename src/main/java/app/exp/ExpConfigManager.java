/*
 * Gives static access to experiment values through one ExpService held by a lazily created
 * singleton. The service class is set with setConfigClass, and the first lookup instantiates it
 * reflectively and caches it in expConfig. If no class is set or construction throws, a new
 * ExpServiceImpl is returned for that call only and nothing is cached, so the next lookup tries
 * the configured class again.
 */
package app.exp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.config2.AbTestBackend;
import app.config2.AbTestClient;

import exp.ExpService;
import exp.ExpServiceImpl;

import org.json.JSONObject;

import androidx.annotation.NonNull;

public class ExpConfigManager {
    private static final Map<String, JSONObject> jsonCache = new ConcurrentHashMap<>();
    private Class<? extends ExpService> expClass;
    private ExpService expConfig;

    /**
     * Takes effect only until a service has been cached in expConfig; a class set after that is
     * never instantiated.
     */
    void setConfigClass(Class<? extends ExpService> configClass) {
        this.expClass = configClass;
    }

    static synchronized ExpConfigManager getInstance() {
        if (instance == null) {
            instance = new ExpConfigManager();
        }
        return instance;
    }
    private static volatile ExpConfigManager instance = null;

    private ExpConfigManager() {

    }

    @Deprecated
    public static AbTestClient getExpProvider() {
        return getConfigInstance().getExpClient();
    }

    @Deprecated
    public static AbTestBackend getConfigProvider() {
        return getConfigInstance().getLocalExpClient();
    }

    @NonNull
    private static ExpService getConfigInstance() {
        ExpService instance = getInstance().expConfig;
        if (instance == null) {
            instance = createConfigInstance();
            getInstance().expConfig = instance;
        }
        // A null here means creation failed and null was stored, so the fallback ExpServiceImpl is
        // rebuilt on every such call.
        return instance != null ? instance : new ExpServiceImpl();
    }

    private static ExpService createConfigInstance() {
        Class<? extends ExpService> configClass = getInstance().expClass;
        if (configClass == null) {
            return null;
        }
        try {
            return configClass.newInstance();
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * The default travels to the provider as the string "true" or "false"; the result is true only
     * for a value equal to "true" ignoring case, so "TRUE" gives true while "1" or "yes" give
     * false.
     */
    public static boolean getBooleanExp(@NonNull String key, boolean defaultValue) {
        return "true".equalsIgnoreCase(getExpProvider().getExpValue(key, String.valueOf(defaultValue)));
    }
}
