package com.melvetor.bg.location;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.location.LocationManagerCompat;

import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.permission.PermissionApi;
import com.melvetor.bg.mbasic.permission.PermissionNames;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.HashMap;
import java.util.Map;

public class LocationUtils {
    public static Map<Pair<String,String>,String> headerCache = new HashMap<>();
    public static int getLocationMode(Context ctx){
        // -1 means the setting could not be read.
        int result = -1;
        try {
            result = Settings.Secure.getInt(ctx.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
        } catch (Exception e) {
            Log.errorWithThrowable("LocationUtils","getLocationMode",e);
        }

        return result;
    }


    /**
     * A remote config key per scene overrides the built-in path. All paths are relative, and the
     * caller prefixes the base URL.
     */
    public static String getReportUrl(int scene) {
        String key = "location.report_url_for_scene_" + scene;
        String url = ModuleApi.get(RemoteConfigApi.class).get(key, "");
        if (StringUtil.isNotEmpty(url)) {
            return url;
        }

        // Scenes 1 and 2 share a path, and every scene not listed falls through to the last path.
        if (scene == 1 || scene == 2) {
            return "/bg-borgil/app/api/transportTask/locationReport";
        } else if (scene == 20){
            return "/carbon/app/bonded/warehouse/transport/positionReport";
        } else if (scene == 30){
            return  "/bg-hedwig-app/send/warehouse/task/reportLocation";
        } else {
            return "/bg-lennon-app-api/deliver/transport/task/locationReport";
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // When no location service is available, location is reported as off.
        if (locationManager == null) {
            return false;
        }
		return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    public static boolean hasLocationPermission(Context context) {
        PermissionApi permissionApi = ModuleApi.get(PermissionApi.class);
        if (!permissionApi.checkPermission(context, PermissionNames.LOCATION)) {
            return false;
        }
        return true;
    }
}
