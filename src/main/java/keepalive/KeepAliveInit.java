/*
 * Logs the process name, then, if the remote flag keepalive.enabled is on, reads the keep-alive
 * JSON config and passes it with the application and process name to startKeepAlive.
 */
package keepalive;

import android.app.Application;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

public class KeepAliveInit {

    public static void init(Application application, String processName) {
        Log.info("KeepAlive", "init currentProcess=" + processName);
        // A missing flag counts as enabled, so this branch runs unless remote config turns it off.
        if (ModuleApi.getApi(RemoteConfigApi.class).getBoolean("keepalive.enabled", true)) {
            // The inline JSON is the default returned when the remote key has no value.
            String config = ModuleApi.getApi(RemoteConfigApi.class).get("common.keep_alive_config", "{\"switch\":0,\"job\":{\"switch\":0,\"extra\":{\"period_minutes\":10}},\"notification_monitor\":{\"switch\":0},\"action\":{\"switch\":0},\"foreground\":{\"switch\":0},\"pixel\":{\"switch\":1},\"audio\":{\"switch\":1},\"account\":{\"switch\":0,\"extra\":{\"period_minutes\":10}},\"immortal\":{\"switch\":0}}");
            startKeepAlive(application, processName, config);
        }
    }

    public static void startKeepAlive(Application application, String currentProcess, String config) {
    }

}
