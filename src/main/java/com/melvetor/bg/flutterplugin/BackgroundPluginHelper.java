/*
 * Decides whether a channel name is a background plugin. A non-empty remote config value under
 * common.background_plugin, split on semicolons, replaces the built-in list, and the built-in list
 * applies only when that value is empty or splits to nothing. Empty channels never match.
 */
package com.melvetor.bg.flutterplugin;

import android.text.TextUtils;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.ArrayList;
import java.util.List;

public class BackgroundPluginHelper {
    private static final List<String> defaultPlugins = new ArrayList<String>(){{
        add("com.xunmeng.tms/flutter_logger");
        add("com.xunmeng.tms/flutter_network");
    }};

    public static boolean isBackgroundPlugin(String channel){

        if(!TextUtils.isEmpty(channel)) {
            String config = ModuleApi.getApi(RemoteConfigApi.class).get("common.background_plugin","");
            if (!TextUtils.isEmpty(config)) {
                String[] plugins = config.split(";");
                // A value made only of separators, such as ";;", splits to zero entries because
                // trailing empty strings are dropped, so the built-in list is used.
                if (plugins.length > 0) {
                    for(String plugin : plugins){
                        if(TextUtils.equals(plugin,channel)){
                            return true;
                        }
                    }
                    return false;
                } else {
                    return defaultPlugins.contains(channel);
                }
            } else {
                return defaultPlugins.contains(channel);
            }
        }

        return false;


    }
}
