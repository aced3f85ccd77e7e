/*
 * Resolves files inside downloaded web asset bundles, reports bundle details, queues bundle
 * fetches and tells registered listeners when bundles change. A path lookup first checks the
 * relative path, then prefers a configured override, then falls back to the bundle directory. That
 * directory is accepted only if local bundle info exists and version control approves its version.
 * Fetch requests go to the app's fetch queue with a priority picked from the background flag.
 * Update checks travel as message 1 through a background handler whose callback holds this manager
 * weakly and calls doCheckUpdate.
 */
package xmg.mobilebase.web_asset.core;

import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

import bundle.BundleInfo;
import bundle.BundleReleaseHandle;
import bundle.LocalBundle;
import bundle.RemoteBundle;
import bundle.ReleaseQuery;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import init.WebAssetInitTask;

import track.ResourceTracker;

import fetch.Fetcher;

import util.ErrorLogger;
import util.ErrorReport;
import util.StringUtils;

import context.AppContext;

import track.EventTracker;

import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPoolManager;
import xmg.mobilebase.threadpool.ThreadHandler;
import xmg.mobilebase.web_asset.core.inner.WebAssetDownload;
import xmg.mobilebase.web_asset.core.inner.ThreadGuard;
import xmg.mobilebase.web_asset.core.inner.PatchManager;
import xmg.mobilebase.web_asset.core.model.FetchRequest;
import xmg.mobilebase.web_asset.core.model.LocalBundleInfo;

public class WebAssetManagerImpl extends BaseWebAssetManager {
    private long requestTimeoutMs = 10000L;
    /**
     * Equals 30 MiB (30 × 1024 × 1024). When free space is below it, doCheckUpdate reports event
     * 13 and does nothing else.
     */
    private long minStorageBytes = 31457280L;
    private ThreadGuard bundleManager;

    /**
     * Once set, later non-forced checks stop scheduling. Example: doCheckUpdate(false, ...) while
     * this is false schedules a check in 30 s with forceUpgrade true. When that check fires,
     * doCheckUpdate(true, ...) reports event 17 and sets this flag, and nothing in this class
     * resets it.
     */
    private volatile boolean checkingUpdate = false;
    /**
     * Copy-on-write lists let a notification iterate over a snapshot, so listeners added meanwhile
     * do not disturb it and are not called until the next notification.
     */
    private List<BundleListener> bundleListeners = new CopyOnWriteArrayList<>();
    private List<UpdateListener> updateListeners = new CopyOnWriteArrayList<>();

    private final ThreadHandler messageHandler;

    @Keep
    public WebAssetManagerImpl(@NonNull WebAssetConfig config) {
        super(config);
        AppContext.registerInitTask(new WebAssetInitTask());
        ThreadGuard.init();
        this.bundleManager = ThreadGuard.getInstance();

        this.messageHandler = ThreadPoolManager.getInstance().newHandler(ThreadBiz.BS,
                new WebAssetManagerImpl.UpdateMessageHandler(this));
    }

    // Rejects relative paths that climb out of the bundle directory
    private boolean isInvalidRelativePath(String bundleId, String relativePath) {
        // A null path means the bundle root and is accepted. Example: "css/../../x" contains
        // "/../", so it is reported as invalidPath and rejected.
        if (relativePath == null) {
            return false;
        } else if (!relativePath.startsWith("../") && !relativePath.contains("/../")) {
            return false;
        } else {
            // A null bundleId is reported as an empty string.
            ErrorLogger.report("invalidPath", ErrorReport.of("bundleId", bundleId == null ? "" : bundleId).build(), ErrorReport.of("relativePath", relativePath).build(), null, null);
            return true;
        }
    }

    @MainThread
    private void doCheckUpdate(boolean forceUpgrade, boolean byHand) {
        if (StringUtils.getFreeSpace() < this.minStorageBytes) {
            EventTracker.create(13).report();
        } else {
            if (forceUpgrade) {
                EventTracker.create(17).report();
            }

            if (!forceUpgrade && !this.checkingUpdate) {
                this.scheduleCheckUpdate(30000L, true, byHand);
            } else {
                this.checkingUpdate = true;
            }
        }
    }

    private void scheduleCheckUpdate(long delayMs, boolean forceUpdate, boolean checkByHand) {
        // Clearing pending message 1 first keeps at most one check queued, and each call restarts
        // the delay.
        this.messageHandler.removeMessages(1);
        Message msg = this.messageHandler.obtainMessage("WebAssetManagerImpl#fireCheckUpdateMsg", 1);
        // Both flags travel as 1 or 0 in arg1 and arg2, and handleMessage reads them back by
        // comparing with 1.
        msg.arg1 = forceUpdate ? 1 : 0;
        msg.arg2 = checkByHand ? 1 : 0;
        this.messageHandler.sendMessageDelayed("WebAssetManagerImpl#fireCheckUpdateMsg", msg, delayMs);
    }

    public void notifyFileUpdated(String bundleId, String prefix, String path) {
        Iterator iterator = this.bundleListeners.iterator();

        while (iterator.hasNext()) {
            BundleListener listener = (BundleListener) iterator.next();
            // Null entries are skipped, though the add methods already refuse null.
            if (listener != null) {
                listener.onFileUpdated(bundleId, prefix, path);
            }
        }

    }

    public void notifyBundlesChanged(boolean isForceUpdated, IFetcherListener.ResultInfo resultInfo, @NonNull String... bundleIds) {
        // An empty bundleIds array notifies nobody. Otherwise every bundle listener is called
        // before any update listener, each with a fixed-size list backed by the same array.
        if (bundleIds.length != 0) {
            Iterator iterator = this.bundleListeners.iterator();

            BundleListener listener;
            while (iterator.hasNext()) {
                listener = (BundleListener) iterator.next();
                if (listener != null) {
                    listener.onBundlesChanged(Arrays.asList(bundleIds));
                }
            }

            iterator = this.updateListeners.iterator();

            while (iterator.hasNext()) {
                UpdateListener update = (UpdateListener) iterator.next();
                if (update != null) {
                    update.onBundlesUpdated(Arrays.asList(bundleIds), isForceUpdated, resultInfo);
                }
            }
        }

    }

    public void notifyBundleUpdated(String bundleId) {
        // Unlike the other notify methods, this one posts to the handler, so listeners run later
        // on the handler's thread rather than on the caller's.
        this.messageHandler.post("WebAssetManagerImpl#invokeBundleUpdated", () -> {
            Iterator iterator = this.bundleListeners.iterator();

            while (iterator.hasNext()) {
                BundleListener listener = (BundleListener) iterator.next();
                if (listener != null) {
                    listener.onBundleUpdated(bundleId);
                }
            }

        });
    }

    public void onCreate() {

    }

    @Nullable
    public String getResourcePath(String bundleId, String filePath) {
        // A path that climbs out of the bundle gives null without reaching the lookup or the
        // tracker.
        if (this.isInvalidRelativePath(bundleId, filePath)) {
            return null;
        } else {
            String realPath = this.loadResourcePath(bundleId, filePath);
            // Every checked lookup is tracked, including ones that found no file and returned
            // null.
            ResourceTracker.track(bundleId, filePath, realPath);
            return realPath;
        }
    }

    public String loadResourcePath(String bundleKey, String relativePath) {
        Logger.infoFormat("WebAsset.WebAssetManagerImpl", "loadResourcePath bundleKey = %s, relativePath = %s", new Object[]{bundleKey, relativePath});
        String overridePath = this.getBundleOverrides().getResourcePath(bundleKey, relativePath);
        // An override path wins without any check of the bundle dir, local info or version
        // control.
        if (!TextUtils.isEmpty(overridePath)) {
            return overridePath;
        } else {
            String bundleDir = this.bundleManager.getBundleDir(bundleKey);
            LocalBundleInfo localBundleInfo = AppContext.getInstance().getLocalBundleStore().getBundleInfo(bundleKey);
            if (!TextUtils.isEmpty(bundleDir) && localBundleInfo != null) {
                // Files on disk are not served when version control rejects the installed bundle
                // version.
                if (!AppContext.getInstance().getVersionControl().isValid(localBundleInfo.getBundleId(), localBundleInfo.getBundleVersion())) {
                    Logger.warn("WebAsset.WebAssetManagerImpl", "loadResourcePath version control invalid");
                    return null;
                } else {
                    File file = new File(bundleDir + File.separator + relativePath);
                    // Example: getBundlePath passes relativePath null, which gives an empty
                    // fileName, so the bundle directory itself is returned. The same happens
                    // whenever getRelativePath yields an empty string.
                    String fileName = TextUtils.isEmpty(relativePath) ? "" : StringUtils.getRelativePath(file, new File(bundleDir));
                    if (TextUtils.isEmpty(fileName)) {
                        Logger.infoFormat("WebAsset.WebAssetManagerImpl", "loadResourcePath fileName is empty, path = %s", new Object[]{bundleDir});
                        return bundleDir;
                    } else if (file.isFile() || TextUtils.isEmpty(relativePath) && file.isFile()) {
                        Logger.infoFormat("WebAsset.WebAssetManagerImpl", "loadResourcePath file abs path = %s", new Object[]{file.getAbsolutePath()});
                        return file.getAbsolutePath();
                    } else {
                        Logger.v("WebAsset.WebAssetManagerImpl", "loadResourcePath bundleKey: %s relativePath：%s is not file", bundleKey, relativePath);
                        return null;
                    }
                }
            } else {
                Logger.v("WebAsset.WebAssetManagerImpl", "loadResourcePath path = %s, localBundleInfo = %s", new Object[]{bundleDir, localBundleInfo});
                return null;
            }
        }
    }

    @Override
    public void addBundleListener(BundleListener listener) {
        if (listener != null) {
            this.bundleListeners.add(listener);
        }

    }

    @Override
    public void addUpdateListener(UpdateListener listener) {
        if (listener != null) {
            this.updateListeners.add(listener);
        }

    }

    @Override
    public void executePendingTasks() {
        AppContext.getInstance().getPendingTask().execute();
    }

    @Override
    @NonNull
    public Fetcher createFetcher() {
        return new Fetcher();
    }

    @Override
    public void fetchBundles(@NonNull List<String> list, String source, IFetcherListener listener, boolean byForce) {
        this.enqueueFetch(list, source, listener, byForce, false);
    }

    @Override
    @Nullable
    public String getBundlePath(String bundleId) {
        String overridePath = this.getBundleOverrides().getBundlePath(bundleId);
        if (!TextUtils.isEmpty(overridePath)) {
            return overridePath;
        } else {
            // Passing null asks getResourcePath for the bundle root directory.
            return this.getResourcePath(bundleId, (String) null);
        }
    }

    @Override
    public PatchManager createDownloader() {
        return WebAssetDownload.getPatchManager();
    }

    @Override
    @Nullable
    public BundleInfo getBundleInfo(@NonNull String bundleId) {
        if (TextUtils.isEmpty(bundleId)) {
            return null;
        }

        String localPath = this.getBundleOverrides().getBundlePath(bundleId);
        if (localPath != null && !TextUtils.isEmpty(localPath)) {
            // An overridden bundle is described as a LocalBundle with the fixed version
            // "999.999.999" and the size the overrides report, and it is not marked used.
            return new LocalBundle(bundleId, "999.999.999", this.getBundleOverrides().getBundleSize(bundleId), new File(localPath));
        } else {
            // Other bundles are marked used first, and when the release repository has no handle,
            // null is returned.
            AppContext.getInstance().getBundleUsage().markUsed(bundleId);
            BundleReleaseHandle bundleRelease = AppContext.getReleaseRepository().forBundle(bundleId).query(new ReleaseQuery(90603L), 0, true, true);
            return bundleRelease != null ? new RemoteBundle(bundleRelease) : null;
        }
    }

    public void enqueueFetch(@NonNull List<String> bundleIds, String source, IFetcherListener listener, boolean isBackground, boolean isSilent) {
        // Background requests get priority 8 and others get 2. fetchBundles passes byForce as the
        // background flag and never marks its requests silent.
        int priority = isBackground ? 8 : 2;
        AppContext.getInstance().getFetchQueue().enqueue(new FetchRequest(listener, isBackground, System.currentTimeMillis(), priority, bundleIds, isSilent, source));
    }

    /**
     * The weak reference keeps queued messages from holding the manager, and once the manager is
     * collected, messages are ignored.
     */
    private static class UpdateMessageHandler implements ThreadHandler.MessageCallback {
        private WeakReference<WebAssetManagerImpl> implRef;

        private UpdateMessageHandler(WebAssetManagerImpl impl) {
            this.implRef = new WeakReference<>(impl);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message 1 is handled, and other codes are dropped.
            if (msg.what == 1) {
                WebAssetManagerImpl implement = this.implRef.get();
                if (implement != null) {
                    boolean forceUpdate = msg.arg1 == 1;
                    boolean checkByHand = msg.arg2 == 1;
                    implement.doCheckUpdate(forceUpdate, checkByHand);
                }
            }

        }
    }
}
