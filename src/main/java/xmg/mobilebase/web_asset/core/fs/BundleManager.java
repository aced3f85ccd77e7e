/*
 * Controls access to one bundle's files through a per-bundle lock file plus the shared write lock
 * from LockManager. Readers call getReadableBundle, which takes the bundle lock, loads the
 * installed bundle info, can check the version against the bundle store, and validates files with
 * an MD5 checker. It returns a BundleHandle that then owns the lock; a delayed task reports that
 * handle as unreleased unless the handle is released within five minutes. valroBex moves a patch
 * directory into place under both locks and verifies it. uninstall drops the bundle record and
 * passes deletion of its files to the cleaner.
 */
package xmg.mobilebase.web_asset.core.fs;

import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import access.BundleAccessListener;
import access.BundleHandle;
import access.BundleLeakReporter;
import access.BundleReleaseHandle;

import locks.BundleLock;
import locks.CompositeBundleLock;
import locks.FileLockManager;

import log.Logger;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import records.BundleStoreEntry;

import checksum.MD5Checker;

import storage.BundleCleaner;
import storage.BundleStore;

import util.ErrorReport;
import util.FileUtils;
import util.Md5CheckerFactory;

import runtime.AppContext;

import track.EventTracker;

import xmg.mobilebase.threadpool.BizHandler;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.web_asset.core.fs.local.LocalBundleManager;
import xmg.mobilebase.web_asset.core.model.LocalBundleInfo;

public class BundleManager {
    /**
     * getReadableBundle treats the value 1 as a full check and any other value as a quick check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface READ_VALIDATE_TYPE {}

    private static final String LOG_TAG = "WebAsset.BundleManager";

    @NonNull
    private final LockManager lockManager;
    @NonNull
    private final LocalBundleManager localBundleStore;
    @NonNull
    private final BundleCleaner bundleRemover;
    @NonNull
    private final String bundleId;
    @NonNull
    private final BizHandler executor = HandlerBuilder.getWorkHandler(ThreadBiz.BS);
    @NonNull
    private final FileLockManager bundleFileLock;
    @NonNull
    private final BundleStore<BundleStoreEntry> bundleStore;
    /**
     * When true, a failed read validation never releases the handle or uninstalls the bundle, so
     * the handle is still returned.
     */
    private final boolean skipIntegrityCheck;


    BundleManager(@NonNull LockManager lockManager, @NonNull LocalBundleManager localBundleManager,
                  @NonNull BundleCleaner bundleRemover, @NonNull String bundleId, boolean skipIntegrityCheck){
        this.lockManager = lockManager;
        this.localBundleStore = localBundleManager;
        this.bundleRemover = bundleRemover;
        this.bundleId = bundleId;
        // The lock file is named after the bundle id, so managers built for the same id lock the
        // same file.
        File bundleLockFile = new File(AppContext.getLockDir(), bundleId + ".vlock");
        this.bundleFileLock = FileLockManager.create(bundleLockFile);
        this.bundleStore = AppContext.getStorage().getBundleStore();
        this.skipIntegrityCheck = skipIntegrityCheck;
    }

    /**
     * The same Throwable serves as the token of the delayed leak report, so removing messages by
     * it on release cancels that report before the listener is told.
     */
    private void addReleaseListener(@NonNull BundleReleaseHandle bundleHandle, final @NonNull BundleAccessListener listener, final @NonNull Throwable throwable) {
        bundleHandle.addListener(new BundleReleaseHandle.ReleaseCallback() {
            @Override
            public void onRelease(@NonNull BundleReleaseHandle handle) {
                executor.removeCallbacksAndMessages(throwable);
                listener.onRelease(bundleId, handle);
            }
        });
    }

    private void reportMainThreadUsage(@NonNull String bundleId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            EventTracker.create(49)
                    .addParam(bundleId)
                    .report();
        }
    }

    @Nullable
    public BundleHandle getReadableBundle(@NonNull BundleAccessListener listener, @READ_VALIDATE_TYPE int validateType, boolean strictVersionControl, boolean removeWhenInvalid) {
        listener.onAccess(bundleId);

        reportMainThreadUsage(bundleId);

        long startMs = SystemClock.uptimeMillis();

        // A null lock ends the call with no listener callback other than onAccess.
        BundleLock bundleLock = bundleFileLock.tryLock("getReadableBundle");
        if (bundleLock == null) {
            return null;
        }

        // uptimeMillis measures elapsed time. The reported load cost covers only the lock
        // attempt.
        long load = SystemClock.uptimeMillis();
        LocalBundleInfo bundleInfo = AppContext.getLocalBundleManager().getBundleInfo(bundleId);
        if (bundleInfo == null) {
            Logger.warn(LOG_TAG, "getReadableBundle localBundleInfo == null!");
            // Until a handle exists, each early return must unlock the lock itself.
            bundleLock.unlock();
            return null;
        }

        // 校验版本
        if (strictVersionControl && !bundleStore.get().isValid(bundleInfo.uniqueName, bundleInfo.version)) {
            Logger.warnf(LOG_TAG, "getReadableBundle bundleId: %s, version: %s not valid by version control", bundleInfo.uniqueName, bundleInfo.version);
            bundleLock.unlock();
            return null;
        }
        // The cost passed here is load minus startMs; for example, a start at 1000 and a lock
        // obtained at 1012 give 12.
        listener.onLoaded(bundleId, bundleInfo.version, load - startMs);

        // From here on the handle owns the lock, so failure paths release the handle instead of
        // unlocking directly.
        BundleHandle bundleHandle = new BundleHandle(bundleInfo, bundleLock);

        MD5Checker checker = Md5CheckerFactory.create(bundleInfo);
        if (checker == null) {
            Logger.debug(LOG_TAG, "getReadableBundle md5Checker is null, removeWhenInvalid = " + removeWhenInvalid);
            listener.onValidateFailed(bundleId, bundleHandle, "md5CheckerNull");
            // The release comes before uninstall because uninstall tries to take this same .vlock
            // lock.
            bundleHandle.release();

            if (removeWhenInvalid) {
                EventTracker.create(32).addParam(bundleId).report();
                uninstall();
            }

            return null;
        }
        bundleHandle.setChecker(checker);

        Pair<Boolean, String> readValidateResult;
        if (validateType == 1) {
            readValidateResult = checker.check(bundleHandle.getBundleDir());
        } else {
            readValidateResult = checker.checkQuick(bundleHandle.getBundleDir());
        }

        // A failed check whose integrity is not broken falls through, and the handle is still
        // returned after onValidateFailed.
        if (readValidateResult.first) {
            listener.onValidated(bundleId, bundleHandle);
        } else {
            Logger.error(LOG_TAG, "getReadableBundle fail " +
                    "bundleId: %s, read validate result: %s, validate type: %s", bundleId, readValidateResult.first, validateType);
            listener.onValidateFailed(bundleId, bundleHandle, readValidateResult.second);

            if (!skipIntegrityCheck && bundleHandle.isIntegrityBroken()) {
                bundleHandle.release();

                if (removeWhenInvalid) {
                    EventTracker.create(31).addParam(bundleId).report();
                    uninstall();
                }

                Logger.warnf(LOG_TAG, "getReadableBundle bundleId: %s integrity verification fail!", bundleId);
                return null;
            }
        }

        // The Throwable records the caller's stack when the handle is created and is also the
        // message token. 300000 ms is five minutes.
        Throwable creationStack = new Throwable();
        executor.postDelayed(
                "getReadableBundle#unReleaseTimeout",
                new UnreleasedBundleReporter(bundleId, creationStack),
                creationStack,
                300000L
        );

        // add listener for release
        addReleaseListener(bundleHandle, listener, creationStack);

        return bundleHandle;
    }

    /**
     * Holds both locks across the whole sequence: make sure the target directory exists, rename
     * the patch into it, load the checker, run a full check, then save the bundle info. Every
     * failure unlocks and returns false.
     */
    public boolean valroBex(LocalBundleInfo bundleInfo, String patchPath) {

        // 获取写文件锁，失败停止
        BundleLock bundleLock = acquireLock("valroBex", 1000);
        if (bundleLock == null) {
            Logger.debug(LOG_TAG, "try lock write failed, stop patch");
            return false;
        }

        // 开始升级包升级
        String newDir = AppContext.getBundleDir() + File.separator + bundleInfo.dirName;
        File newDirFile = new File(newDir);
        if (!newDirFile.exists()) {
            newDirFile.mkdirs();
        }

        if (!FileUtils.rename(patchPath, newDir)) {
            bundleLock.unlock();
            EventTracker.named("patchRenameFail")
                    .addParam(bundleInfo.uniqueName)
                    .send();
            return false;
        }

        // The checker file is installDir/dirName/bundleId.md5checker; for example, dirName "v2"
        // and bundleId "home" give .../v2/home.md5checker.
        MD5Checker checker = Md5CheckerFactory.createFromPath(new File(new File(AppContext.getLocalBundleManager().getInstallDir(), bundleInfo.dirName), bundleId + ".md5checker").getAbsolutePath());
        if (checker == null) {
            bundleLock.unlock();
            Logger.debug(LOG_TAG, "valroBex md5 checker is null");
            return false;
        }

        Pair<Boolean, String> checkResult = checker.check(newDirFile);
        if (!checkResult.first) {
            bundleLock.unlock();
            ErrorReport.create("errMsg", checkResult.second).report();
            EventTracker.named("patchMd5CheckFail")
                    .addParam(bundleInfo.uniqueName)
                    .send();
            return false;
        }
        Logger.info(LOG_TAG, "valroBex bundleId: %s, success", bundleId);

        // The info is saved while the locks are still held, so it is stored before another locker
        // can get in.
        boolean result = AppContext.getStorage().getBundleCleaner().saveInfo(bundleInfo);
        bundleLock.unlock();
        return result;
    }

    @Nullable
    public BundleLock acquireLock(@NonNull String tag, long timeout) {
        long start = SystemClock.uptimeMillis();
        BundleLock manager = lockManager.getFileLockManager().tryWriteLock(tag, timeout);
        if(manager != null){
            long cost = SystemClock.uptimeMillis() - start;
            long newTimeout = timeout - cost;
            BundleLock vaheLock = bundleFileLock.tryLock(tag, newTimeout);
            if (vaheLock != null) {
                return new CompositeBundleLock(manager, vaheLock);
            } else {
                manager.unlock();
            }
        }
        return null;
    }

    /**
     * Takes only the per-bundle lock, for up to 2000 ms, and not the shared write lock. It returns
     * true only when a record for the bundle existed.
     */
    public boolean uninstall() {
        Logger.trace(LOG_TAG, "uninstall bundle: " + bundleId, new Throwable());
        BundleLock bundleLock = bundleFileLock.tryLock("uninstallBundle", 2000L);
        if (bundleLock == null) {
            Logger.warnf(LOG_TAG, "uninstall bundle:%s info try lock delete fail", bundleId);
            EventTracker.create(36)
                    .addParam(bundleId)
                    .report();
            return false;
        }

        // Only removing the record is done under the lock. File deletion through the cleaner
        // happens after unlocking.
        LocalBundleInfo info = localBundleStore.removeBundleInfo(bundleId);
        bundleLock.unlock();
        if (info != null) {
            bundleRemover.delete(info.uniqueName, info.dirName, info.version, "deleteBundleByBiz");
            return true;
        }
        return false;
    }

    /**
     * Runs on the work handler five minutes after a handle is created, unless release cancels it
     * first. It reports the stack from the moment the handle was acquired.
     */
    private static class UnreleasedBundleReporter implements Runnable {
        @NonNull
        private final Throwable creationStack;

        @NonNull
        private final String bundleId;

        public UnreleasedBundleReporter(@NonNull String bundleId, @NonNull Throwable creationStack) {
            this.bundleId = bundleId;
            this.creationStack = creationStack;
        }

        @Override
        public void run() {
            BundleLeakReporter.report(bundleId, creationStack);
        }
    }

}
