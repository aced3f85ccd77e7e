/*
 * Holds the upload settings as one lazily built instance. The constructor reads each remote config
 * string with a built-in default, parses the JSON ones into maps of string lists and the size ones
 * into longs, then subscribes to seven keys. Each later change to one of those keys replaces the
 * matching field whole. Readers take whatever reference is current through the getters, and the
 * volatile fields make a replacement made on another thread visible to them. Experiment flags are
 * read once, at construction.
 */
package app.upload4;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import app.config2.AbTestListener;
import app.exp.ExpConfigManager;
import log.Logger;
import xmg.mobilebase.putils.NumberUtils;
import config.remote.ConfigListener;
import config.remote.ConfigManager;
import xmg.mobilebase.putils.JsonUtils;

public class UploadConfig {

    /**
     * Kept as the raw JSON string; no listener updates it, so it keeps its construction-time
     * value.
     */
    @Nullable
    private String ipStrategyConfig;

    /**
     * Nullable like the maps below; the getters pass them on as they are, so callers need a null
     * check.
     */
    @Nullable
    private volatile Map<String, List<String>> replaceIpMap = null;

    @Nullable
    private volatile Map<String, List<String>> excludeExifMap = null;

    @Nullable
    private volatile Map<String, List<String>> breakPointTagMap = null;

    @Nullable
    private volatile Map<String, List<String>> multiPointTagMap = null;

    @Nullable
    private volatile Map<String, List<String>> antiTokenPathMap = null;

    @Nullable
    private volatile Map<String, List<String>> antiTokenTagMap = null;

    /**
     * The five flags are assigned only in the constructor; the experiment listeners registered
     * there have empty bodies, so each flag keeps the value read at startup.
     */
    private boolean uploadParallelEnabled = false;

    private boolean exifCheckEnabled = false;

    private boolean multiPointEnabled = false;

    private boolean breakPointEnabled = false;

    private boolean pipelineControlEnabled = false;

    /**
     * Volatile because its listener may replace it after construction; 5 * 1024 * 1024 = 5242880,
     * the same as the config default string.
     */
    private volatile long splitThreshold = 5 * 1024 * 1024;

    /**
     * No listener is subscribed for it, so it keeps the value parsed at construction.
     */
    private long splitPartSize = 5 * 1024 * 1024;

    /**
     * Holder idiom: the instance and its subscriptions are created on the first getInstance call.
     */
    private static class SingletonHolder {
        private static final UploadConfig instance = new UploadConfig();
    }

    public static UploadConfig getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Each getConfiguration call passes a fallback string, so a key without a remote value still
     * parses into a map or a number.
     */
    private UploadConfig() {
        String ipConfigStr = ConfigManager.getInstance().getConfiguration("galerie_upload.replace_ip", "{}");
        String exifStr = ConfigManager.getInstance().getConfiguration("galerie_upload.exclude_exif", "{\"exclude_exif\":[\"ColorSpace\",\"PixelXDimension\",\"PixelYDimension\",\"ImageWidth\",\"ImageLength\",\"Orientation\",\"LightSource\"]}");
        String breakPointStr = ConfigManager.getInstance().getConfiguration("galerie_upload.break_point", "{\"enable_break_point\": [\"talent-video-platform\",\"talent-video-platform-b\"]}");
        String multiPointStr = ConfigManager.getInstance().getConfiguration("galerie_upload.multi_point", "{\"exclude_multi_point\": []}");
        String antiTokenPathStr = ConfigManager.getInstance().getConfiguration("galerie_upload.anti_token_path", "{\"enable_anti_token_path\": [\"/api/galerie/public/signature\",\"/image/signature\",\"/file/signature\",\"/v4/store_image\",\"/v2/general_file\",\"/api/galerie/large_file/v2/upload_init\",\"/galerie/business/get_signature\"]}");
        String antiTokenTagStr = ConfigManager.getInstance().getConfiguration("galerie_upload.anti_token_tag", "{\"enable_anti_token_tag\": [\"\"]}");
        // The IP strategy config stays a string here; its default holds ipRetryGap and
        // ipRetryOffset.
        this.ipStrategyConfig = ConfigManager.getInstance().getConfiguration("galerie_upload.ip_strategy", "{\"ipRetryGap\": \"2\", \"ipRetryOffset\": \"1\"}");
        String splitThresholdStr = ConfigManager.getInstance().getConfiguration("galerie_upload.split_threshold", "5242880");
        String splitPartSizeStr = ConfigManager.getInstance().getConfiguration("galerie_upload.split_part_size", "5242880");
        // Parsed as a raw Map, so the List<String> typing of the values rests on the JSON holding
        // arrays of strings.
        this.replaceIpMap = JsonUtils.fromJson(ipConfigStr, Map.class);
        this.excludeExifMap = JsonUtils.fromJson(exifStr, Map.class);
        this.breakPointTagMap = JsonUtils.fromJson(breakPointStr, Map.class);
        this.multiPointTagMap = JsonUtils.fromJson(multiPointStr, Map.class);
        this.antiTokenPathMap = JsonUtils.fromJson(antiTokenPathStr, Map.class);
        this.antiTokenTagMap = JsonUtils.fromJson(antiTokenTagStr, Map.class);
        // The second argument, 5 MiB, is the fallback given to parseLong.
        this.splitThreshold = NumberUtils.parseLong(splitThresholdStr, 5 * 1024 * 1024);
        this.splitPartSize = NumberUtils.parseLong(splitPartSizeStr, 5 * 1024 * 1024);
        // Each listener checks the key again and ignores a null new value, so a removed key leaves
        // the last parsed map in place; the whole map reference is swapped, never edited.
        ConfigManager.getInstance().subscribe("galerie_upload.replace_ip", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("galerie_upload.replace_ip".equals(key) && newValue != null) {
                    UploadConfig.this.replaceIpMap = JsonUtils.fromJson(newValue, Map.class);
                    Logger.infoFormat("Galerie.Upload.ConfigUtils", "replaceConfigMap Update: %s", UploadConfig.this.replaceIpMap);
                }
            }
        });
        ConfigManager.getInstance().subscribe("galerie_upload.exclude_exif", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("galerie_upload.exclude_exif".equals(key) && newValue != null) {
                    UploadConfig.this.excludeExifMap = JsonUtils.fromJson(newValue, Map.class);
                    Logger.infoFormat("Galerie.Upload.ConfigUtils", "excludeExifMap Update: %s", UploadConfig.this.excludeExifMap);
                }
            }
        });
        ConfigManager.getInstance().subscribe("galerie_upload.break_point", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("galerie_upload.break_point".equals(key) && newValue != null) {
                    UploadConfig.this.breakPointTagMap = JsonUtils.fromJson(newValue, Map.class);
                    Logger.infoFormat("Galerie.Upload.ConfigUtils", "enableBreakPointTagMap Update: %s", UploadConfig.this.breakPointTagMap);
                }
            }
        });
        ConfigManager.getInstance().subscribe("galerie_upload.multi_point", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("galerie_upload.multi_point".equals(key) && newValue != null) {
                    UploadConfig.this.multiPointTagMap = JsonUtils.fromJson(newValue, Map.class);
                    Logger.infoFormat("Galerie.Upload.ConfigUtils", "excludeMultiPointTagMap Update: %s", UploadConfig.this.multiPointTagMap);
                }
            }
        });
        ConfigManager.getInstance().subscribe("galerie_upload.anti_token_path", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("galerie_upload.anti_token_path".equals(key) && newValue != null) {
                    UploadConfig.this.antiTokenPathMap = JsonUtils.fromJson(newValue, Map.class);
                    Logger.infoFormat("Galerie.Upload.ConfigUtils", "enableAntiTokenPathMap Update: %s", UploadConfig.this.antiTokenPathMap);
                }
            }
        });
        ConfigManager.getInstance().subscribe("galerie_upload.anti_token_tag", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("galerie_upload.anti_token_tag".equals(key) && newValue != null) {
                    UploadConfig.this.antiTokenTagMap = JsonUtils.fromJson(newValue, Map.class);
                    Logger.infoFormat("Galerie.Upload.ConfigUtils", "enableAntiTokenTagMap Update: %s", UploadConfig.this.antiTokenTagMap);
                }
            }
        });
        // Parsed with the same 5 MiB fallback as at startup; split_part_size has no such listener.
        ConfigManager.getInstance().subscribe("galerie_upload.split_threshold", new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if ("galerie_upload.split_threshold".equals(key) && newValue != null) {
                    UploadConfig.this.splitThreshold = NumberUtils.parseLong(newValue, 5 * 1024 * 1024);
                    Logger.infoFormat("Galerie.Upload.ConfigUtils", "update splitThreshold: %d", UploadConfig.this.splitThreshold);
                }
            }
        });
        // The second argument differs per flag: true for the first four flags and false for
        // pipeline control.
        this.uploadParallelEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_upload_parallel_5950", true);
        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {});
        this.exifCheckEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_upload_check_exif", true);
        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {});
        this.multiPointEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_support_multi_point_5900", true);
        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {});
        this.breakPointEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_support_break_point_5850", true);
        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {});
        this.pipelineControlEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_pipeline_control", false);
        ExpConfigManager.getExpProvider().addConfigListener(new AbTestListener() {});
        Logger.infoFormat("Galerie.Upload.ConfigUtils", "galerie init, ipConfigStr:%s, exifStr:%s, breakPointStr:%s, multiPointStr:%s, antiTokenPathStr:%s, antiTokenTagStr:%s, ipStrategyConfigStr:%s, confirmUploadParallel:%b, enableUploadCheckExif:%b, abSupportMultiSet:%b, abSupportBreakPoint:%b, abEnablePipelineControl:%b, splitThreshold:%d, splitPartSize:%d", ipConfigStr, exifStr, breakPointStr, multiPointStr, antiTokenPathStr, antiTokenTagStr, this.ipStrategyConfig, this.uploadParallelEnabled, this.exifCheckEnabled, this.multiPointEnabled, this.breakPointEnabled, this.pipelineControlEnabled, this.splitThreshold, this.splitPartSize);
    }

    /**
     * Fixed after construction, like the other experiment flags.
     */
    public boolean isUploadParallelEnabled() {
        return this.uploadParallelEnabled;
    }

    public boolean isExifCheckEnabled() {
        return this.exifCheckEnabled;
    }

    /**
     * Returns the current map reference, which a listener may swap at any time; a caller holding
     * it keeps the old map.
     */
    public Map<String, List<String>> getAntiTokenPathMap() {
        return this.antiTokenPathMap;
    }

    public Map<String, List<String>> getAntiTokenTagMap() {
        return this.antiTokenTagMap;
    }

    public Map<String, List<String>> getBreakPointTagMap() {
        return this.breakPointTagMap;
    }

    /**
     * By default it lists EXIF tag names under the exclude_exif key; its listener may swap it.
     */
    public Map<String, List<String>> getExcludeExifMap() {
        return this.excludeExifMap;
    }

    public Map<String, List<String>> getMultiPointTagMap() {
        return this.multiPointTagMap;
    }

    /**
     * Returns the raw JSON string and leaves parsing to the caller.
     */
    public String getIpStrategyConfig() {
        return this.ipStrategyConfig;
    }

    /**
     * Read by ParallelUploadManager for each part upload and passed to UploadUrlUtils.resolveHost;
     * may be null.
     */
    public Map<String, List<String>> getReplaceIpMap() {
        return this.replaceIpMap;
    }

    /**
     * Always the construction-time value, since no listener touches splitPartSize.
     */
    public long getSplitPartSize() {
        return this.splitPartSize;
    }

    /**
     * May change after construction through the split_threshold listener.
     */
    public long getSplitThreshold() {
        return this.splitThreshold;
    }

    /**
     * Experiment flag fixed at construction.
     */
    public boolean isBreakPointEnabled() {
        return this.breakPointEnabled;
    }

    /**
     * Fixed at construction; the multi_point map, which can change, is kept separately.
     */
    public boolean isMultiPointEnabled() {
        return this.multiPointEnabled;
    }
}
