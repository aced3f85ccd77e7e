/*
 * Loads the preset remote config from assets (one path set for prod, another otherwise), decrypts
 * it and hands it to RemoteConfigStore through loadPreset. It may then persist the still-encrypted
 * bytes through LocalConfigFile, tagged with cv and cvv from a separate metadata asset. init
 * delegates to initFromAsset, and savePreset, passed as the loadPreset callback, reports
 * ReadyToUpdate on each of its paths. Metadata comes from presetMeta, which is wrapped in
 * Functions.cache and shared by initFromAsset, savePreset and getPresetCvv. Read or decrypt
 * failures leave init as exceptions rather than through the callback.
 */
package xmg.mobilebase.arch.config.base.newstartup;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Serializable;

import log.Logger;

import remoteconfig.ControlCenterHolder;
import remoteconfig.GsonUtil;

import remoteconfig2.ConfigUtils;

import app.config8.LocalConfigFile;

import configstore.RemoteConfigStore;

import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

public class ConfigInitializerV2 {
    private static final String TAG = "Config.ConfigInitializerV2";

    private final RemoteConfigStore configStore = RemoteConfigStore.getInstance();

    /**
     * The wrapped supplier never returns null: a missing asset, a null Gson result or an
     * IOException all yield PresetConfigMeta.empty(), whose cv and cvv stay null and whose
     * isPartPreset is false.
     */
    private final Supplier<PresetConfigMeta> presetMeta = Functions.cache(new Supplier<PresetConfigMeta>() {
        @Override
        public PresetConfigMeta get() {
            String presetCrtPath;
            // Prod and non-prod builds read their metadata from different asset paths;
            // readPresetAsset applies the same split.
            if (Foundation.instance().environment().isProd()) {
                presetCrtPath = "A94/CDA";
            } else {
                presetCrtPath = "3BB/CDA";
            }

            try {
                byte[] presetMetaBytes = ConfigUtils.readAssetBytes(presetCrtPath);
                if (presetMetaBytes != null) {
                    PresetConfigMeta config = GsonUtil.fromJsonClass(new String(presetMetaBytes), PresetConfigMeta.class);
                    if (config != null) {
                        Logger.i(TAG, "PresetConfigMeta: " + config.toString());
                        return config;
                    } else {
                        return PresetConfigMeta.empty();
                    }
                }
                Logger.d(TAG, "read empty presetMeta info");
                return PresetConfigMeta.empty();
            } catch (IOException exception) {
                Logger.e(TAG, "read presetMeta fail.", exception);
                return PresetConfigMeta.empty();
            }
        }
    });

    /**
     * Package-private; ConfigManagerImplV2 in this package creates a new instance for each
     * initialization run.
     */
    ConfigInitializerV2() {

    }

    /**
     * Runs as the loadPreset callback. When both switches are off it reports ReadyToUpdate and
     * returns before the try without saving.
     */
    private void savePreset(byte[] content, InitCallback callback) {
        // Saving needs either the control center's save-preset flag or the local switch; without
        // both, the caller is still told ReadyToUpdate so updates are not blocked.
        if (!ControlCenterHolder.getControlCenter().isSavePresetEnabled() && !ConfigUtils.isLocalSwitchOn()) {
            // 没有开启开关不做本地保存
            callback.onStateChanged(InitCode.ReadyToUpdate);
            return;
        }

        try {
            // 增量预制不持久化
            PresetConfigMeta config = presetMeta.get();
            // A partial preset is loaded into memory by initFromAsset but is not written to
            // LocalConfigFile.
            if (!config.isPartPreset) {
                // The bytes saved here are the encrypted asset content captured by initFromAsset,
                // not the decrypted form.
                LocalConfigFile.getInstance().saveData(content, true, presetMeta.get().cv, presetMeta.get().cvv);
            } else {
                Logger.i(TAG, "usePreset is part preset");
            }
        } catch (Throwable th) {
            Logger.d(TAG, "Save preset Error: " + th.getMessage());
        } finally {
            callback.onStateChanged(InitCode.ReadyToUpdate);
        }
    }

    /**
     * Returns the raw asset bytes, decrypted only when asked; if the read throws IOException the
     * initial empty array is returned, and a null from readAssetBytes passes straight through.
     */
    private byte[] readPresetAsset(boolean decrypt) {
        String presetPath;
        if (Foundation.instance().environment().isProd()) {
            presetPath = "A94/A25";
        } else {
            presetPath = "3BB/A25";
        }

        byte[] content = new byte[0];
        try {
            content = ConfigUtils.readAssetBytes(presetPath);
            if (decrypt) {
                content = ConfigUtils.decryptWithPkcs5Default(content);
            }
        } catch (IOException e) {
            Logger.e(TAG, "process Preset fail", e);
        }
        return content;
    }

    private void initFromAsset(@NonNull InitCallback callback) throws Exception {
        long startTime = SystemClock.elapsedRealtime();
        // Reads without decrypting so the encrypted copy can be kept for savePreset and decryption
        // is timed on its own.
        byte[] encryptContent = readPresetAsset(false);
        PerformanceTracker.record("read_asset_config", startTime);
        // A null or empty read throws IOException and an empty decrypt result throws Exception;
        // both propagate out of init, and the callback is not invoked on these paths.
        if (encryptContent != null && encryptContent.length > 0) {
            startTime = SystemClock.elapsedRealtime();
            byte[] decrypt = ConfigUtils.decryptWithPkcs5Default(encryptContent);
            PerformanceTracker.record("decrypt_local_config", startTime);
            if (decrypt != null && decrypt.length > 0) {
                startTime = SystemClock.elapsedRealtime();
                // isPartPreset from the metadata tells the store whether the preset is partial;
                // the lambda captures encryptContent so savePreset persists the encrypted form.
                configStore.loadPreset(decrypt, presetMeta.get().isPartPreset, () -> savePreset(encryptContent, callback));
                PerformanceTracker.record("config_in_memory_provider_init", startTime);
                return;
            }
            throw new Exception("decrypt presetConfig fails.");
        }
        throw new IOException("readAssetConfig fails");
    }

    /**
     * Returns null when the metadata asset could not be read or parsed, since empty() leaves cvv
     * unset.
     */
    public String getPresetCvv() {
        return presetMeta.get().cvv;
    }

    /**
     * Start is the initial value held by ConfigManagerImplV2; savePreset reports only
     * ReadyToUpdate.
     */
    enum InitCode {
        Start,
        ReadyToUpdate,
    }

    interface InitCallback {
        /**
         * 配置尝试初始化完成，但不保证是否成功
         * @param state 具体初始化完成状态
         */
        void onStateChanged(@NonNull InitCode state);
    }

    void init(@NonNull InitCallback cb) throws Exception {
        initFromAsset(cb);

    }

    /**
     * Gson mapping of the preset metadata asset: cv and cvv are stored with the saved preset, and
     * isPartPreset controls both loading and persisting.
     */
    private static class PresetConfigMeta implements Serializable {

        @SerializedName("cv")
        @NonNull
        public String cv;

        @SerializedName("cvv")
        @NonNull
        public String cvv;

        @SerializedName("isPartPreset")
        public boolean isPartPreset;


        @NonNull
        public static PresetConfigMeta empty() {
            return new PresetConfigMeta();
        }

        @NonNull
        @Override
        public String toString() {
            return "PresetConfigMeta{" +
                    "cv='" + cv + '\'' +
                    ", cvv='" + cvv + '\'' +
                    ", isPartPreset='" + isPartPreset + '\'' +
                    '}';
        }
    }
}
