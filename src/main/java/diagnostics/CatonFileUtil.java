package diagnostics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import apm.info.CommonInfo;

import util.file.FileUtils;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.protocol.PageEvent;
import xmg.mobilebase.apm.crash.data.CrashUploader;
import xmg.mobilebase.putils.JsonUtils;

/**
 * Caton (stall) reports: each is written to the caton folder under the APM dir, then uploaded;
 * an uploaded report's file is deleted, so files left behind are sent again on the next start.
 */
public final class CatonFileUtil {
    private static final String TAG = "Papm.Caton.File";
    static final int MAX_FILES = 20;

    private CatonFileUtil() {
    }

    @NonNull
    static File getCatonDir() {
        return new File(ApmManager.getInstance().getPapmDir(), "caton");
    }

    /**
     * Keeps the newest MAX_FILES reports and uploads those still waiting.
     */
    public static void init() {
        File[] files = getCatonDir().listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = 0; i < files.length; i++) {
            if (i >= MAX_FILES) {
                FileUtils.delete(files[i]);
                continue;
            }
            try {
                String content = FileUtils.readFile(files[i].getPath());
                if (content != null && !content.isEmpty()) {
                    upload(new JSONObject(content), files[i].getPath());
                }
            } catch (Exception e) {
                ApmLog.warn(TAG, "resend " + files[i] + " failed", e);
            }
        }
    }

    /**
     * The report body: the event with the common data of the app and device.
     */
    @Nullable
    public static JSONObject toJson(@NonNull PageEvent event) {
        try {
            JSONObject json = new JSONObject(JsonUtils.toJson(event));
            json.put("common", new JSONObject(CommonInfo.getInstance().getCommonData()));
            json.put("msgType", "CATON");
            return json;
        } catch (Exception e) {
            ApmLog.warn(TAG, "toJson failed", e);
            return null;
        }
    }

    /**
     * @return the file's path, or null when it could not be written.
     */
    @Nullable
    public static String writeToFile(@NonNull String content) {
        File dir = getCatonDir();
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 8) + ".json");
        return FileUtils.writeToFile(content, file) ? file.getPath() : null;
    }

    /**
     * Uploads on the calling thread; the file goes once the server took it.
     */
    public static void upload(@NonNull JSONObject json, @Nullable String filePath) {
        try {
            CrashUploader.upload(json.toString());
            if (filePath != null) {
                FileUtils.delete(new File(filePath));
            }
        } catch (Exception e) {
            ApmLog.warn(TAG, "upload caton failed: " + e.getMessage());
        }
    }
}
