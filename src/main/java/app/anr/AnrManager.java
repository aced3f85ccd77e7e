package app.anr;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.crash.CrashPlugin;
import app.crash.callback.CrashInfoProvider;
import app.monitor.MonitorCallback;
import apm.info.CommonInfo;
import pcrash.TombstoneParser;
import util.file.FileUtils;
import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.crash.data.CrashUploader;

/**
 * ANR files written by the crash SDK (".anr.xcrash" tombstones) become AnrInfo reports: each is
 * parsed, told to the ANR providers, saved as JSON under <papmDir>/anr and uploaded; a saved report
 * is deleted once its upload succeeded, so a failed one is sent again later.
 */
public class AnrManager {

    private static final String TAG = "Papm.Anr.Manager";
    private static final String ANR_FILE_SUFFIX = ".anr.xcrash";
    private static final String SAVED_SUFFIX = ".anr.json";

    /**
     * Turns one ANR tombstone into a saved report and uploads it; the tombstone is deleted after.
     * A file that cannot be parsed or has no main-thread stack is dropped.
     */
    public static void recordAnrFile(@Nullable String anrFilePath, boolean isCache,
                                     @Nullable Set<CrashInfoProvider> providers) {
        if (TextUtils.isEmpty(anrFilePath)) {
            return;
        }
        File anrFile = new File(anrFilePath);
        AnrInfo info = null;
        try {
            Map<String, String> map = TombstoneParser.parse(anrFilePath, null);
            String trace = FileUtils.readTextFile(anrFile);
            long modified = anrFile.lastModified();
            long happenTime = modified > 0 ? modified : System.currentTimeMillis();
            info = buildAnrInfo(map, trace == null ? "" : trace, happenTime);
        } catch (Throwable t) {
            ApmLog.error(TAG, "recordAnrFile parse failed: " + anrFilePath, t);
        }
        anrFile.delete();
        if (info == null) {
            ApmLog.info(TAG, "recordAnrFile no main thread stack, drop: " + anrFilePath
                    + " isCache: " + isCache);
            return;
        }
        if (providers != null) {
            List<CrashInfoProvider> list;
            synchronized (providers) {
                list = new ArrayList<>(providers);
            }
            for (CrashInfoProvider provider : list) {
                try {
                    provider.setCallback(info);
                } catch (Throwable t) {
                    ApmLog.warn(TAG, "anr provider callback error", t);
                }
            }
        }
        File saved = new File(getAnrDir(), info.happenTime + SAVED_SUFFIX);
        FileUtils.writeStringToFile(info.toString(), saved);
        ApmLog.info(TAG, "recordAnrFile saved: " + saved.getName() + " isCache: " + isCache);
        uploadCachedAnrInfo();
    }

    /** Uploads every saved ANR report of this process. */
    public static void uploadCachedAnrInfo() {
        File[] files = getAnrDir().listFiles((dir, name) -> name.endsWith(SAVED_SUFFIX));
        if (files == null || files.length == 0) {
            return;
        }
        for (final File file : files) {
            JSONObject json;
            try {
                json = new JSONObject();
                json.put("type", "anr");
                json.put("content", new JSONObject(FileUtils.readTextFile(file)));
            } catch (Throwable t) {
                ApmLog.error(TAG, "uploadCachedAnrInfo bad file, drop: " + file.getName(), t);
                file.delete();
                continue;
            }
            CrashUploader.upload(json, new MonitorCallback() {
                @Override
                public void release() {
                    ApmLog.info(TAG, "upload anr success: " + file.getName());
                    file.delete();
                }

                @Override
                public void report(int code, String message) {
                    ApmLog.info(TAG, "upload anr failed: " + file.getName() + " code: " + code);
                }
            });
        }
    }

    /** ANR tombstones left from earlier runs (the crash SDK's directory) become reports now. */
    public static void uploadNativeAnrInfo() {
        File dir = new File(CrashPlugin.getTombstoneDir());
        File[] files = dir.listFiles((d, name) -> name.endsWith(ANR_FILE_SUFFIX));
        if (files == null) {
            return;
        }
        for (File file : files) {
            recordAnrFile(file.getAbsolutePath(), true, null);
        }
    }

    @Nullable
    private static AnrInfo buildAnrInfo(@NonNull Map<String, String> map, @NonNull String trace,
                                        long happenTime) {
        ThreadInfo mainThread = null;
        for (ThreadInfo thread : AnrTraceParser.parseAnrTrace(trace, false)) {
            if (thread.isMainThread()) {
                mainThread = thread;
                break;
            }
        }
        if (mainThread == null) {
            return null;
        }
        CommonInfo commonInfo = CommonInfo.getInstance();
        String pid = map.get("pid");
        return AnrInfo.AnrInfoBuilder.newBuilder()
                .setPid(pid == null ? "" : pid)
                .setHappenTime(happenTime)
                .setAppVersion(commonInfo.getAppVersion())
                .setInternalNo(commonInfo.getInternalNo())
                .setUserId(commonInfo.getUserId())
                .setForeground("1".equals(commonInfo.getCustomData().get("foreground")))
                .setThreadsInfo(mainThread)
                .build(false);
    }

    @NonNull
    private static File getAnrDir() {
        File dir = new File(ApmManager.getInstance().getPapmDir(), "anr");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
