/*
 * Answers shared device and app queries such as the current page path, server time and whether the
 * device is a PDA. PDA detection reads a system property first, then matches Build brand and model
 * against a remote list, or a built-in default when remote config returns null.
 */
package com.melvetor.bg;

import android.os.Build;
import android.text.TextUtils;

import app.channel.TmsChannel;
import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.base.util.BuildInfoProvider;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.google.auto.service.AutoService;
import servertime.ServerTimeSync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@AutoService({CommonApi.class})
public class CommonApiImpl implements CommonApi {
    PdaDeviceConfig mDefaultConfig = new PdaDeviceConfig();

    @Override
    public String getCurrentPagePath() {

        // Reads from the key-value store partition opened with channel "tms_flutter"; a null or
        // empty value becomes the literal "empty".
        String apm_info_page_path = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getString("apm_info_page_path");
        return TextUtils.isEmpty(apm_info_page_path) ? "empty" : apm_info_page_path;
    }

    @Override
    public boolean isCustomPdaRom() {
        String pdaDevice = BuildInfoProvider.getSystemProperty("ro.product.pda");
        // Only the exact, case-sensitive string "true" counts; a missing property or "TRUE" gives
        // false.
        return "true".equals(pdaDevice);
    }

    @Override
    public boolean isPdaCode() {
        return false;
    }

    @Override
    public boolean isPdaDevice() {

        boolean isPdaDevice = "true".equals(BuildInfoProvider.getSystemProperty("ro.product.pda"));

        try {
            if (!isPdaDevice) {
                // Fall back to matching the device brand/model against the configured PDA list
                PdaDeviceConfig config = ModuleApi.get(RemoteConfigApi.class).getObject("common.pda_device", PdaDeviceConfig.class);
                // A remote list that is present but empty is used as is, so no device matches and
                // the defaults are skipped.
                config = config == null ? mDefaultConfig : config;
                if (config != null && config.pdaDevices != null && config.pdaDevices.size() > 0) {
                    for (DeviceInfo item : config.pdaDevices) {
                        // Brand must be equal ignoring case; model is either the "*" wildcard or
                        // equal ignoring case, e.g. brand "zebra" with any model matches, while
                        // "JINGDONG" needs model "eDubDub W1".
                        if (item != null && Build.BRAND.equalsIgnoreCase(item.brand) && ("*".equalsIgnoreCase(item.model) || Build.MODEL.equalsIgnoreCase(item.model))) {
                            isPdaDevice = true;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure is logged and the value so far is returned, which is false here because
            // the fallback runs only after the property check failed.
            Log.e("CommonApiImpl", "isPdaDevice error", throwable);
        }


        return isPdaDevice;
    }

    @Override
    public long getServerTime() {
        return ServerTimeSync.getInstance().getCurrentServerTime();
    }

    public static class PdaDeviceConfig implements Serializable {
        private static final long serialVersionUID = -5667469096648727363L;

        /**
         * Six default entries, used only when remote config returns null.
         */
        public List<DeviceInfo> pdaDevices = new ArrayList<DeviceInfo>() {{
            add(new DeviceInfo("BRIVAVIO", DeviceInfo.ALL_MATCH));
            add(new DeviceInfo("Zebra", DeviceInfo.ALL_MATCH));
            add(new DeviceInfo("Urovo", DeviceInfo.ALL_MATCH));
            add(new DeviceInfo("iData", DeviceInfo.ALL_MATCH));
            add(new DeviceInfo("JINGDONG", "eDubDub W1"));
            add(new DeviceInfo("SUNMI", DeviceInfo.ALL_MATCH));
        }};
    }

    public static class DeviceInfo implements Serializable {
        private static final long serialVersionUID = 6520169078042790321L;
        public static final String ALL_MATCH = "*";
        public String brand;
        public String model;

        public DeviceInfo(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }
    }


}
