package keepalive;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melvetor.bg.activity.OnePxActivity;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import org.json.JSONObject;

public class KeepAliveInit {

    public static void init(Application application, String processName) {
        Log.info("KeepAlive", "init currentProcess=" + processName);
        // Defaults to true, so keep-alive proceeds when the remote key is absent.
        if (ModuleApi.getApi(RemoteConfigApi.class).getBoolean("keepalive.enabled", true)) {
            // Fallback used when the remote key is missing. In it only the pixel and audio
            // switches are 1.
            String config = ModuleApi.getApi(RemoteConfigApi.class).get("common.keep_alive_config", "{\"switch\":0,\"job\":{\"switch\":0,\"extra\":{\"period_minutes\":10}},\"notification_monitor\":{\"switch\":0},\"action\":{\"switch\":0},\"foreground\":{\"switch\":0},\"pixel\":{\"switch\":1},\"audio\":{\"switch\":1},\"account\":{\"switch\":0,\"extra\":{\"period_minutes\":10}},\"immortal\":{\"switch\":0}}");
            startKeepAlive(application, processName, config);
        }
    }

    public static void startKeepAlive(Application application, String currentProcess, String config) {
        JSONObject pixel;
        try {
            pixel = new JSONObject(config).optJSONObject("pixel");
        } catch (Exception e) {
            Log.e("KeepAlive", "bad keep alive config: %s", config);
            return;
        }
        if (pixel == null || pixel.optInt("switch") != 1) {
            return;
        }
        // The pixel strategy: a one-pixel window while the screen is off, closed once it is on again.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.info("KeepAlive", "pixel on %s", intent.getAction());
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    context.startActivity(new Intent(context, OnePxActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else {
                    context.sendBroadcast(new Intent("finish_one_px_activity").setPackage(context.getPackageName()));
                }
            }
        }, filter);
    }

}
