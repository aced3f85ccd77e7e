/*
 * Builds the camera tuning config for the running device. load reads the bundled JSON asset
 * through readAsset and passes it with the key "camera.model_configs" to ExpShell. It then hands
 * the resulting string to parse. parse takes the "DEFAULT" object, lets brand and then model
 * entries overwrite its existing keys, and maps the merged JSON onto CameraInnerConfig with Gson.
 * Every failure along the way ends in a default-constructed CameraInnerConfig rather than an
 * exception or null.
 */
package app.camera;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONObject;

import log.Logger;
import xmg.mobilebase.androidcamera.config.CameraInnerConfig;
import xmg.mobilebase.media_core_api.ExpShell;

public class CameraConfigLoader {
    public static final CameraInnerConfig load(Context context) {
        // readAsset returns null only for a null context or empty path; a missing or unreadable
        // asset yields the text read so far, usually an empty string.
        String defaultConfigStr = readAsset(context, "raw/camera_model_configs.json");
        CameraInnerConfig config;
        final String configStr = ExpShell.getInstance().getConfig("camera.model_configs", defaultConfigStr);
        Logger.info("CameraDynamicConfigManager", "camera config string is " + configStr);
        config = parse(configStr);
        // parse returns null for an empty string, a root without "DEFAULT", or any parse error, so
        // callers of load never receive null.
        return (config == null) ? new CameraInnerConfig() : config;
    }

    /**
     * Each root value is read with getString and parsed again, so a scope may be a nested object
     * or a string holding JSON; a scope value that is not JSON makes the whole parse fail.
     */
    private static CameraInnerConfig parse(String configString) {
        CameraInnerConfig cameraInnerConfig = null;
        if (!TextUtils.isEmpty(configString)) {
            try {
                JSONObject rootConfig = new JSONObject(configString);
                JSONObject defaultConfig = null;
                if (rootConfig.has("DEFAULT")) {
                    String defaultString = rootConfig.getString("DEFAULT");
                    defaultConfig = new JSONObject(defaultString);
                    Logger.info("CameraDynamicConfigManager","default key json : " + defaultString);
                }
                JSONObject brandConfig = null;
                String brand = Build.BRAND;
                // Brand keys are tried exact, then lower case, then upper case, and the first hit
                // wins; for a brand "AbC" the order is "AbC", "abc", "ABC".
                if (rootConfig.has(brand) || rootConfig.has(brand.toLowerCase()) || rootConfig.has(brand.toUpperCase())) {
                    String brandString = null;
                    if (rootConfig.has(brand)) {
                        brandString = rootConfig.getString(brand);
                    } else if (rootConfig.has(brand.toLowerCase())) {
                        brandString = rootConfig.getString(brand.toLowerCase());
                    } else if (rootConfig.has(brand.toUpperCase())) {
                        brandString = rootConfig.getString(brand.toUpperCase());
                    }
                    // brandString cannot be null here, because the outer condition guarantees one
                    // of the three branches matched.
                    brandConfig = new JSONObject(brandString);
                    Logger.infof("CameraDynamicConfigManager","brand:%s ,key json:%s", brand.toLowerCase(), brandString);
                }
                JSONObject modelConfig = null;
                String model = Build.MODEL;
                // Model lookup uses the same exact, lower-case, upper-case order as the brand
                // lookup.
                if (rootConfig.has(model) || rootConfig.has(model.toLowerCase()) || rootConfig.has(model.toUpperCase())) {
                    String modelString = null;
                    if (rootConfig.has(model)) {
                        modelString = rootConfig.getString(model);
                    } else if (rootConfig.has(model.toLowerCase())) {
                        modelString = rootConfig.getString(model.toLowerCase());
                    } else if (rootConfig.has(model.toUpperCase())) {
                        modelString = rootConfig.getString(model.toUpperCase());
                    }
                    modelConfig = new JSONObject(modelString);
                    Logger.infof("CameraDynamicConfigManager","model:%s ,key json:%s", model, modelString);
                }
                // Without a "DEFAULT" object the brand and model objects are parsed and logged but
                // dropped, and the method returns null.
                if (defaultConfig != null) {
                    if (brandConfig != null) {
                        Iterator<String> iterator = brandConfig.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            // Overrides only replace keys DEFAULT already has, so a brand or model
                            // entry can change a field but never add one; empty keys are skipped.
                            if (!android.text.TextUtils.isEmpty(key) && defaultConfig.has(key)) {
                                defaultConfig.put(key, brandConfig.get(key));
                                Logger.info("CameraDynamicConfigManager","brand change key:" + key + " to value:" + brandConfig.get(key));
                            }
                        }
                    }
                    // The model pass runs after the brand pass, so the model wins on shared keys:
                    // DEFAULT {"a":1,"b":2}, brand {"a":3,"c":4}, model {"a":5} merge to
                    // {"a":5,"b":2}.
                    if (modelConfig != null) {
                        Iterator<String> modelIterator = modelConfig.keys();
                        while (modelIterator.hasNext()) {
                            String modelKey = modelIterator.next();
                            if (!android.text.TextUtils.isEmpty(modelKey) && defaultConfig.has(modelKey)) {
                                defaultConfig.put(modelKey, modelConfig.get(modelKey));
                                Logger.info("CameraDynamicConfigManager","model change key:" + modelKey + " to value:" + modelConfig.get(modelKey));
                            }
                        }
                    }
                    Logger.info("CameraDynamicConfigManager","final cameraInnerConfig:" + defaultConfig.toString());
                    Gson gson = new Gson();
                    // The merged object is turned back into text so Gson can map it onto the
                    // CameraInnerConfig fields.
                    cameraInnerConfig = gson.fromJson(defaultConfig.toString(), CameraInnerConfig.class);
                }
            } catch (Exception e) {
                // Any exception, from bad JSON or from Gson, leaves cameraInnerConfig null,
                // because the assignment is the last step that can fail.
                Logger.error("CameraDynamicConfigManager", "parse config error");
                e.printStackTrace();
            }
        }
        return cameraInnerConfig;
    }

    /**
     * Lines are joined without separators, which keeps JSON valid but drops the line breaks. The
     * result is null only for bad arguments; otherwise it is the full or partial text.
     */
    public static String readAsset(Context context, String pathName) {
        if (context == null || TextUtils.isEmpty(pathName)) {
            return null;
        }
        InputStream inputStream = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            try {
                inputStream = context.getAssets().open(pathName);
                // The reader uses the platform default charset, since no charset is passed.
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    String temp = streamReader.readLine();
                    if (temp != null) {
                        stringBuilder.append(temp);
                    } else {
                        // At end of stream the stream is closed before leaving the loop; a failing
                        // close still returns everything read.
                        try {
                            if (inputStream == null) {
                                break;
                            }
                            inputStream.close();
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return stringBuilder.toString();
                        }
                    }
                }
            } catch (Exception readError) {
                // An open or read failure, such as a missing asset, closes the stream if it was
                // opened and returns the partial text, which is empty when nothing was read.
                readError.printStackTrace();
                try {
                    if (inputStream == null) {
                        return stringBuilder.toString();
                    }
                    inputStream.close();
                    return stringBuilder.toString();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                    return stringBuilder.toString();
                }
            }
        } catch (Throwable throwable) {
            // Only throwables that are not Exceptions reach here; the stream is closed and the
            // throwable propagates to the caller.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            throw throwable;
        }
        return stringBuilder.toString();
    }
}
