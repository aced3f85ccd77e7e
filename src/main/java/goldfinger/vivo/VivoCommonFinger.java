package goldfinger.vivo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;

import app.keepalive.DefaultDeviceMatcher;

import com.melvetor.bg.mbasic.goldfinger.GoldFinger;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.HashMap;

/**
 * Keep-alive guide for Vivo devices (any model of the brand): opens this app's page of the
 * system settings, where the ROM keeps its auto-start and battery switches for the user to set.
 */
public class VivoCommonFinger extends DefaultDeviceMatcher {
    @Override
    @NonNull
    public String getBrand() {
        return "vivo";
    }

    @Override
    @NonNull
    public String getName() {
        return "VivoCommonFinger";
    }

    @Override
    public boolean execute(Context context, GoldFinger.FingerCallback callback) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error("GoldFinger_BaseRom", "open app settings 错误 " + e);
            map.put("errorMsg", "open app settings 错误");
            if (callback != null) {
                callback.onAction(0, 1, map);
            }
            return false;
        }
        Log.info("GoldFinger_BaseRom", "openSetting 成功 step--->" + 1);
        if (callback != null) {
            callback.onAction(1, 1, map);
        }
        return true;
    }
}
