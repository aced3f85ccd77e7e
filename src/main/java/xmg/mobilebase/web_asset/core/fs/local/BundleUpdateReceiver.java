/*
 * Applies bundle changes that other processes of the same app broadcast to the manager's in-memory
 * bundle map. onReceive hands the intent to a thread-pool task. That task ignores broadcasts sent
 * from its own process, because that process has already updated its map and called its listeners.
 * Otherwise it reads the event type and the bundle extras, patches the manager's localBundles map
 * and, for add, upgrade, downgrade and remove, calls each non-null listener with
 * fromCurrentProcess set to false.
 */
package xmg.mobilebase.web_asset.core.fs.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import log.Logger;

import app.AppContext;

import xmg.mobilebase.putils.AppUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.web_asset.core.model.LocalBundleInfo;

/**
 * Registered by DefaultLocalBundleInfoManager's constructor with itself as the manager, so the
 * task reaches the manager's map, listeners and ensurePrepared directly.
 */
class BundleUpdateReceiver extends BroadcastReceiver {
    final DefaultLocalBundleInfoManager manager;

    BundleUpdateReceiver(DefaultLocalBundleInfoManager localBundleManager) {
        this.manager = localBundleManager;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // A null intent is dropped here, before any work is queued.
        if (intent == null) {
            Logger.warn("WebAsset.DefaultLocalBundleInfoManager", "receive null intent");
            return;
        }

        // The work runs later on a pool thread, so the map may change after onReceive has
        // returned.
        ThreadPool.getInstance().execute(ThreadBiz.BS, "DefaultLocalBundleInfoManager#onReceiveUpdate", new Runnable() {
            @Override
            public void run() {
                try {
                    String subProcessName = (String) intent.getSerializableExtra("sub_process_name");
                    // The sender puts its own process name into "sub_process_name". A process that
                    // registered this receiver also gets its own broadcasts, so this check stops
                    // the change from being applied and announced twice.
                    if (TextUtils.equals(subProcessName, AppUtils.getProcessName(AppContext.getApplication().getApplicationContext()))) {
                        Logger.debug("WebAsset.DefaultLocalBundleInfoManager", "onReceive broadcast from current process");
                        return;
                    }

                    LocalBundleInfo bundleInfo = (LocalBundleInfo) intent.getSerializableExtra("bundle_info");
                    if (bundleInfo == null) {
                        Logger.warn("WebAsset.DefaultLocalBundleInfoManager", "onReceive broadcast with null bundle info");
                        return;
                    }


                    // A missing type reads as 0, which matches no branch below, so such a
                    // broadcast changes nothing.
                    int updateType = intent.getIntExtra("intent_key_event_type", 0);
                    Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "onReceive broadcast from process: %s, updateType: %s, with bundle: %s", subProcessName, updateType, bundleInfo);


                    // Type 1 (add): load the stored list first, then overwrite or insert the entry
                    // under its uniqueName.
                    if (updateType == 1) {
                        manager.ensurePrepared();
                        manager.localBundles.put(bundleInfo.uniqueName, bundleInfo);
                         for (LocalBundleManager.BundleListener l : manager.getListeners()) {
                            if (l == null) {
                                continue;
                            }
                            l.onBundleAdd(bundleInfo, false);
                        }
                    } else if (updateType == 2 || updateType == 3) {
                        LocalBundleInfo oldLocalBundle = (LocalBundleInfo) intent.getSerializableExtra("old_bundle_info");
                        if (oldLocalBundle == null) {
                            Logger.d("WebAsset.DefaultLocalBundleInfoManager", "receive up or downgrade but oldLocalBundle is null");
                            return;
                        }
                        manager.ensurePrepared();
                        manager.localBundles.put(bundleInfo.uniqueName, bundleInfo);
                         for (LocalBundleManager.BundleListener l : manager.getListeners()) {
                            if (l == null) {
                                continue;
                            }
                            if (updateType == 2) {
                                l.onBundleUpgrade(oldLocalBundle, bundleInfo, false);
                            } else {
                                l.onBundleDowngrade(oldLocalBundle, bundleInfo, false);
                            }
                        }
                    } else if (updateType == 4) {
                        // Listeners are called only when this process's map held the bundle, so a
                        // remove for a bundle unknown here is silent.
                        manager.ensurePrepared();
                        LocalBundleInfo info = manager.localBundles.remove(bundleInfo.uniqueName);
                        if (info != null) {
                             for (LocalBundleManager.BundleListener l : manager.getListeners()) {
                                if (l == null) {
                                    continue;
                                }
                                l.onBundleRemove(bundleInfo, false);
                            }
                        }
                    } else if (updateType == 5) {
                        LocalBundleInfo localInfo = manager.localBundles.get(bundleInfo.uniqueName);
                        if (localInfo != null) {
                            Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "updateLocalBundleList lastVersion: %s", localInfo.version);
                            localInfo.mcmGroupEnName = bundleInfo.mcmGroupEnName;
                            localInfo.dirName = bundleInfo.dirName;
                            manager.localBundles.put(localInfo.uniqueName, localInfo);
                        }
                    }
                } catch (Exception e) {
                    Logger.e("WebAsset.DefaultLocalBundleInfoManager", "updateLocalBundleList exception", e);
                }
            }
        });
    }
}
