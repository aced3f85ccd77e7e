/*
 * Adapts VitaManager component management to the AlmightyFileSystem interface. A Vita update
 * listener attached at construction reports finished component updates to the FileUpdateListeners
 * stored under that component name, each posted to the Almighty pool. Downloads from
 * downloadSingle and downloadComponents funnel into download, which runs fetchLatestComps and
 * turns each component's fetch result into onSuccess or onFailed. Path, version, updating-state
 * and blacklist calls delegate straight to VitaManager.
 */
package almighty.impl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import files.FileUpdateListener;

import log.Logger;

import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.file.listener.AlmightyFileDownloadListener;
import xmg.mobilebase.almighty.file.model.AlmightyFileAction;
import xmg.mobilebase.web_asset.core.IFetcherListener;
import xmg.mobilebase.arch.vita.VitaManager;
import xmg.mobilebase.arch.vita.inner.UpdateStatus;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class AlmightyFileSystemImpl implements AlmightyFileSystem {

    private static final String TAG = "Almighty.AlmightyFileSystemImpl";

    // key 是组件名，value 是 FileUpdateListener 集合
    private final Map<String, Set<FileUpdateListener>> fileListeners;

    /**
     * The Vita listener is added here and never removed in this class, so update events are
     * observed for the object's lifetime.
     */
    public AlmightyFileSystemImpl(Context context) {
        fileListeners = new HashMap<>();
        registerVitaListener();
    }

    /**
     * 组件更新完成的回调
     */
    private void notifyFileUpdated(@NonNull final String fileName) {
        synchronized (fileListeners) {
            // The lookup is by the component name Vita reports, and a name with no entry produces
            // no notification.
            Set<FileUpdateListener> listeners = fileListeners.get(fileName);
            if (listeners == null) {
                return;
            }

            Logger.debug(TAG, "fileUpdateListener, %s", fileName);
            for (final FileUpdateListener listener : listeners) {
                ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "downloadSo", new Runnable() {
                    @Override
                    public void run() {
                        // Every completed update is reported as NEW_CREATE, whether or not the
                        // component existed before.
                        listener.onFileUpdated(fileName, AlmightyFileAction.NEW_CREATE);
                    }
                });
            }
        }
    }

    @Override
    public void downloadBatch(@NonNull final List<String> files, @Nullable final AlmightyFileDownloadListener listener, boolean addToBlackList, @Nullable String storagePath) {
        // 批量下载暂未实现，对每个组件直接回调失败
        if (listener != null) {
            // Each name gets its own failure task, so three names yield three onFailed calls and
            // an empty list yields none. addToBlackList and storagePath play no part.
            for (final String name : files) {
                ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "downloadSo", new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailed(name);
                    }
                });
            }
        }
    }

    @Override
    public boolean isUpdating(@NonNull String name) {
        final UpdateStatus status = VitaManager.get().getCompUpdatingStatus();
        // A null status counts as nothing updating. Otherwise the answer is whether the name is in
        // the set of components currently being updated.
        if (status == null) {
            return false;
        }

        Set<String> updatingFileSet = status.getUpdatingComps();
        return updatingFileSet.contains(name);
    }

    private void registerVitaListener() {
        // Only onCompUpdated acts, and the start, before and finish hooks are no-ops.
        VitaManager.get().addOnCompUpdateListener(new VitaManager.OnCompUpdateListener() {
            @Override
            public void onCompStartUpdate(@Nullable Set<String> comps, boolean silent) {
            }

            @Override
            public void beforeCompUpdate(String compName, String lastVersion, String targetVersion) {
            }

            @Override
            public void onCompUpdated(String compName) {
                Logger.info(TAG, "initVita.onCompUpdated, %s", compName);
                notifyFileUpdated(compName);
            }

            @Override
            public void onCompFinishUpdate(@NonNull List<String> comps, boolean isSilent) {

            }
        });
    }

    @Override
    public void downloadSingle(@NonNull final String name, @Nullable final AlmightyFileDownloadListener listener) {
        // A single download never blacklists and passes a null storage path.
        downloadComponents(Collections.singletonList(name), listener, false);
    }

    @Override
    public void addBlacklist(@NonNull List<String> files) {
        // The list is copied into an array for VitaManager's array-based blacklist call.
        VitaManager.get().addBlacklistComps(files.toArray(new String[0]));
    }

    public void downloadComponents(@NonNull final List<String> compNames, @Nullable AlmightyFileDownloadListener listener, boolean addBlacklist) {
        download(compNames, listener, addBlacklist, null);
    }

    @Override
    public void download(@NonNull final List<String> compNames, @Nullable final AlmightyFileDownloadListener listener, boolean addToBlacklist, @Nullable String path) {
        // The fetcher reports back per component name, and addToBlacklist is passed through to
        // VitaManager unchanged.
        VitaManager.get().fetchLatestComps(compNames, path,
                new IFetcherListener() {
                    @Override
                    public void onFetchEnd(@NonNull final String componentName,
                                           @NonNull final UpdateResult result,
                                           @Nullable String errorMsg) {

                        Logger.debug(TAG, "download, onFetchEnd:%s, errorMsg:%s, UpdateResult:" + result, componentName, errorMsg);
                        // Without a listener, the fetch result is only logged.
                        if (listener == null) {
                            return;
                        }

                        switch (result) {
                            case SUCCESS:
                                // Only SUCCESS is posted to the pool. NO_UPDATE and failure
                                // results call the listener directly on whatever thread delivers
                                // onFetchEnd.
                                ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "downloadListener", new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(componentName);
                                    }
                                });
                                break;
                            case NO_UPDATE:
                                String dir = VitaManager.get().getComponentDir(componentName);
                                // NO_UPDATE counts as success only when a local directory exists.
                                // A null or empty path, or a missing directory, reports onFailed.
                                if (StringUtils.isEmpty(dir) || !new File(dir).exists()) {
                                    listener.onFailed(componentName);
                                } else {
                                    listener.onSuccess(componentName);
                                }
                                break;
                            default:
                                // Any other result is reported as a failure, and errorMsg appears
                                // only in the log.
                                listener.onFailed(componentName);
                        }
                    }
                }, addToBlacklist);
    }

    @Nullable
    @Override
    public String getPath(@NonNull String name) {
        return VitaManager.get().getComponentDir(name);
    }

    @Nullable
    @Override
    public String getVersion(@NonNull String name) {
        return VitaManager.get().getComponentVersion(name);
    }

    @Override
    public void removeBlacklist(@NonNull List<String> files) {
        VitaManager.get().removeBlacklistComps(files.toArray(new String[0]));
    }
}
