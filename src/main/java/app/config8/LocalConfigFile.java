/*
 * Keeps the latest config payload in raw_config_data.json inside the app-private "mango"
 * directory, always stored encrypted with the default key. It records the payload's cv and version
 * as JSON under "mango.local_config_version" in the delegate key-value store. saveData encrypts
 * when needed, refuses empty output or a cv that is not newer than the stored one, writes the file
 * and then stores the version, all while holding a cross-process lock when multi-process mode is
 * on. getLocalVersion parses the stored JSON lazily through loadVersion, and delete wipes both the
 * store and the file.
 */
package app.config8;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.config7.RemoteConfigDispatcher;
import log.Logger;
import remoteconfig.ControlCenterHolder;
import remoteconfig.FileLockHelper;
import remoteconfig.GsonUtil;
import remoteconfig.ProcessLockInfoUtil;
import remoteconfig2.ConfigUtils;
import remoteconfig2.CvParser;
import remoteconfig2.RemoteConfigSwitches;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import xmg.mobilebase.arch.config.base.bean.LocalConfigVer;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.foundation.Foundation;

public class LocalConfigFile {
    private static final String TAG = "RemoteConfig.LocalConfigFile";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile LocalConfigFile localConfigFile;
    /**
     * Cache of parsed versions keyed by the raw stored JSON string, so a changed stored value
     * becomes a new key and is parsed again.
     */
    private Map<String, LocalConfigVer> versions = new ConcurrentHashMap<>();
    /**
     * Used only while RemoteConfigSwitches.isFixChannelCloseYyb() is true; otherwise saveData uses
     * ProcessLockInfoUtil with the same lock name.
     */
    private FileLockHelper lock = new FileLockHelper("save_config_lock_file");
    /**
     * getDir with mode 0 (private) creates the directory if it does not exist.
     */
    private final File dir = Foundation.instance().app().getDir("mango", 0);
    private final File configFile = new File(dir, "raw_config_data.json");

    private LocalConfigFile() {
    }

    public static LocalConfigFile getInstance() {
        if (localConfigFile == null) {
            synchronized (LocalConfigFile.class) {
                if (localConfigFile == null) {
                    localConfigFile = new LocalConfigFile();
                }
            }
        }
        return localConfigFile;
    }

    /**
     * Re-reads the stored JSON rather than taking it from the caller; synchronized so two
     * concurrent cache misses parse it only once. Unparseable or invalid JSON is not cached, so
     * getLocalVersion then returns the empty version.
     */
    private synchronized void loadVersion() {
        String localVersion = ConfigInitializer.getDelegateSupplier().get("mango.local_config_version", "");
        if (localVersion == null) {
            ConfigInitializer.getDelegateSupplier().remove("mango.local_config_version");
            return;
        }
        if (versions.containsKey(localVersion)) {
            return;
        }
        LocalConfigVer version = GsonUtil.fromJsonClass(localVersion, LocalConfigVer.class);
        if (version == null || !version.isValid()) {
            return;
        }
        Logger.i(TAG, "Init LocalConfigVer: " + version.toString());
        versions.put(localVersion, version);
    }

    /**
     * Returns false when the pair is invalid or the store write fails; saveData treats false as a
     * failed save even though the file is already written.
     */
    private synchronized boolean saveVersion(@NonNull String cv, @NonNull String version) {
        LocalConfigVer v = new LocalConfigVer(cv, version);
        boolean saved = false;
        if (v.isValid()) {
            saved = ConfigInitializer.getDelegateSupplier().putString("mango.local_config_version", GsonUtil.toJson(v));
            Logger.infoFormat(TAG, "local version updated to %s", v.toString());
        }
        return saved;
    }

    /**
     * Accepts a new cv only if it parses as valid and, when a usable local cv exists, is newer
     * than it; with no local cv or an invalid one, any valid new cv passes.
     */
    private boolean isValidCv(@NonNull String newCv) {
        CvParser newParser = new CvParser(newCv);
        if (!newParser.checkValid()) {
            return false;
        }
        String localCv = getLocalVersion().cv;
        if (TextUtils.isEmpty(localCv) || !CvParser.isValidFor(localCv, true)) {
            return true;
        }
        return newParser.isNewerThan(new CvParser(localCv));
    }

    /**
     * clear() removes every key in the delegate store, not only the version entry, and version "0"
     * is dispatched before the file is removed. A missing file counts as success.
     */
    public boolean delete() {
        Logger.i(TAG, "delete LocalConfigVersion");
        ConfigInitializer.getDelegateSupplier().clear();
        RemoteConfigDispatcher.getInstance().dispatchVersion("0");
        if (!this.configFile.exists()) {
            return true;
        }
        Logger.i(TAG, "delete LocalConfigFile");
        return this.configFile.delete();
    }

    @NonNull
    public LocalConfigVer getLocalVersion() {
        // Default is null here, unlike loadVersion's "", so an absent key returns the empty
        // version without touching the cache.
        String localVersion = ConfigInitializer.getDelegateSupplier().get("mango.local_config_version", null);
        if (localVersion == null) {
            return LocalConfigVer.empty();
        }
        if (!versions.containsKey(localVersion)) {
            loadVersion();
        }
        // Can still miss if the stored value changed between this method's read and loadVersion's
        // read, in which case the empty version is returned.
        LocalConfigVer localConfigVer = versions.get(localVersion);
        if (localConfigVer == null) {
            return LocalConfigVer.empty();
        }
        return localConfigVer;
    }

    public boolean hasLocalConfig() {
        File file = this.configFile;
        // A zero-length file is treated as having no config.
        return file != null && file.exists() && this.configFile.length() != 0;
    }

    /**
     * Decrypts only when isFullUpdate is true; otherwise returns the file bytes as stored. A read
     * IOException yields an empty array instead of propagating.
     */
    public byte[] loadData(boolean isFullUpdate) {
        try {
            byte[] readFileBytes = ConfigUtils.readFileBytes(this.configFile);
            if (isFullUpdate) {
                return ConfigUtils.decryptWithDefaultKey(readFileBytes);
            }
            return readFileBytes;
        } catch (IOException e) {
            Logger.e(TAG, "load local config data fail", e);
            return new byte[0];
        }
    }

    /**
     * The lock acquired at the top must be released on every exit, and each exit picks the lock
     * type by reading the same switch again.
     */
    public synchronized void saveData(@NonNull byte[] data, boolean encrypted, @NonNull String cv, @NonNull String version) throws IOException {
        boolean multiProcess = ControlCenterHolder.getControlCenter().isMultiProcessSupported();
        Pair pair = null;
        if (multiProcess) {
            Logger.i(TAG, "saveData support mutil process");
            if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                lock.createProcessLock();
            } else {
                pair = ProcessLockInfoUtil.createProcessLock("save_config_lock_file");
            }
        }
        // Timing covers encryption, cv check, file write and version save.
        long start = SystemClock.elapsedRealtime();
        if (!encrypted) {
            data = ConfigUtils.encryptWithDefaultKey(data);
        }
        // Empty output releases the lock and throws, so an existing file is never overwritten with
        // nothing.
        if (data == null || data.length <= 0) {
            Logger.i(TAG, "saveData encrypted empty isSuccess: "
                    + (RemoteConfigSwitches.isFixChannelCloseYyb() ? lock.releaseLock() : ProcessLockInfoUtil.releaseProcessLockIf(multiProcess, pair)));
            throw new IOException("[saveData] Not allowed to write empty config to local file");
        }
        // A rejected cv returns without writing and without an exception, so callers cannot tell
        // it apart from success.
        if (!isValidCv(cv)) {
            if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                lock.releaseLock();
            } else {
                ProcessLockInfoUtil.releaseProcessLockIf(multiProcess, pair);
            }
            Logger.i(TAG, "[saveData] Cv is not valid");
            return;
        }
        // Removes leftover files in the directory whose names start with the temp prefix of the
        // config file.
        if (ControlCenterHolder.getControlCenter().shouldDeleteTempFiles()) {
            Logger.i(TAG, "delete useless temp file result: "
                    + ConfigUtils.verifyTempFiles(dir.getAbsolutePath(), "raw_config_data.json.temp-"));
        }
        // The file is written before the version is stored; if saveVersion then fails, the new
        // file stays in place with the old stored version and an IOException is thrown.
        ConfigUtils.safelyWriteToFile(data, dir.getAbsolutePath(), this.configFile.getName());
        if (!saveVersion(cv, version)) {
            // The flag is cleared on both the failure path and the success path below.
            ConfigInitializer.getDelegateSupplier().putBoolean("save_config_file_process_lock_flag", false);
            if (RemoteConfigSwitches.isFixChannelCloseYyb()) {
                lock.releaseLock();
            } else {
                ProcessLockInfoUtil.releaseProcessLockIf(multiProcess, pair);
            }
            throw new IOException("[saveData] Fail to upgrade localVersion");
        }
        Logger.i(TAG, "save localFile success");
        PerformanceTracker.recordDuration("save_to_local_file_version", start);
        ConfigInitializer.getDelegateSupplier().putBoolean("save_config_file_process_lock_flag", false);
        Logger.i(TAG, "saveData isSuccess: "
                + (RemoteConfigSwitches.isFixChannelCloseYyb() ? lock.releaseLock() : ProcessLockInfoUtil.releaseProcessLockIf(multiProcess, pair)));
    }
}
