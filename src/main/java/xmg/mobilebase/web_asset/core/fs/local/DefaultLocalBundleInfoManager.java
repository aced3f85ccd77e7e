/*
 * Keeps the device's record of installed web-asset bundles as a JSON list in a key-value store,
 * mirrored in a map keyed by unique name that is filled once on first use. Each write takes a file
 * lock and rereads the stored list, so edits made by other processes are kept. It then saves the
 * merged list, and only after a successful save does it update the map, call the registered
 * listeners and send an in-package broadcast describing the change. An instance created while an
 * old store file exists reads and writes that old store, under its old key, until
 * migrateLocalBundleKv switches it over.
 */
package xmg.mobilebase.web_asset.core.fs.local;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lock.BundleLock;
import lock.FileLockManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import store.BundleStore;

import kv.KvStore;

import utils.BroadcastUtils;
import utils.FileUtils;
import xmg.mobilebase.putils.StringUtils;
import utils.VersionUtils;

import log.Logger;

import track.TrackReporter;

import track.EventTracker;

import app.AppContext;

import xmg.mobilebase.putils.AppUtils;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.web_asset.core.model.LocalBundleInfo;

public class DefaultLocalBundleInfoManager implements LocalBundleManager {

    /**
     * Built from the application's package name, so the action is specific to this app; for a
     * package "com.example.app" it is "com.example.app.bundle_update". The sending methods and
     * registerReceiver use this one value.
     */
    private static final String bundleUpdateAction = AppContext.getApplication().getPackageName() + ".bundle_update";
    /**
     * create() reads storeName at the moment it runs, so the store it opens depends on whether the
     * constructor chose the old name and whether migration has switched it since.
     */
    private final BundleStore<KvStore> kvStoreHolder = new BundleStore<KvStore>() {
        @Override
        protected KvStore create() {
            return AppContext.getKvManager().openKvStore(storeName, true, null);
        }
    };

    /**
     * Evaluated during field initialization, before the constructor body, which relies on it to
     * pick the store name and key. It is true when any path the KV manager lists for the old store
     * name already holds a file.
     */
    private boolean hasOldKvFile = anyFileExists(StringUtils.decode("Vml0YQ=="));
    /**
     * Every write of the stored bundle list, including migration, happens while holding a lock
     * obtained from this manager on one file in the app data directory.
     */
    private final FileLockManager lockStore = FileLockManager.of(new File(AppContext.getDataDir(), "web-asset-kv.vlock"));

    private String storeName;
    private String bundleListKey;
    private boolean loaded = false;
    /**
     * In-memory copy keyed by uniqueName. A ConcurrentHashMap rejects null keys, which is why
     * readBundleList drops entries whose uniqueName is null before prepareBundles puts them here.
     */
    final Map<String, LocalBundleInfo> localBundles = new ConcurrentHashMap<>();
    /**
     * A HashSet, so registering an equal listener twice keeps one entry. Guarded by synchronizing
     * on the set itself in addListener and getListeners.
     */
    private final Collection<LocalBundleManager.BundleListener> listeners = new HashSet<>();

    /**
     * Each construction registers the receiver and adds a logging listener. The stored list itself
     * is not read here but on the first call to ensurePrepared.
     */
    public DefaultLocalBundleInfoManager() {
        String oldStoreName = StringUtils.decode("Vml0YQ==");
        String oldBundleListKey = StringUtils.decode("X3ZpdGFfY29tcG9uZW50X2xpc3Q=");
        // If an old store file was found, both the store name and the key keep their old values
        // until migrateLocalBundleKv commits and replaces them with "web-asset-local-bundle" and
        // "bundle_list".
        storeName = !hasOldKvFile ? "web-asset-local-bundle" : oldStoreName;
        bundleListKey = !hasOldKvFile ? "bundle_list" : oldBundleListKey;

        // 绑定监听
        registerReceiver();

        // 默认 listener
        addListener(new LocalBundleManager.BundleListener() {
            @Override
            public void onBundleAdd(@NonNull LocalBundleInfo newLocalBundle, boolean fromCurrentProcess) {
                Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "onBundleAdd: %s, fromCurrentProcess: %s", newLocalBundle, fromCurrentProcess);
            }

            @Override
            public void onBundleDowngrade(@NonNull LocalBundleInfo oldLocalBundle, @NonNull LocalBundleInfo newLocalBundle, boolean fromCurrentProcess) {
                Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "onBundleDowngrade, old: %s, new: %s, fromCurrentProcess: %s", oldLocalBundle, newLocalBundle, fromCurrentProcess);
            }

            @Override
            public void onBundleRemove(@NonNull LocalBundleInfo removedLocalBundle, boolean fromCurrentProcess) {
                Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "onBundleRemove: %s, fromCurrentProcess: %s", removedLocalBundle, fromCurrentProcess);
            }

            @Override
            public void onBundleUpgrade(@NonNull LocalBundleInfo oldLocalBundle, @NonNull LocalBundleInfo newLocalBundle, boolean fromCurrentProcess) {
                Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "onBundleUpgrade, old: %s, new: %s, fromCurrentProcess: %s", oldLocalBundle, newLocalBundle, fromCurrentProcess);
            }
        });
    }

    // 1 add, 2 upgrade, 3 downgrade, 4 remove, 5 update
    @Retention(RetentionPolicy.SOURCE)
    public @interface UpdateType {
    }

    /**
     * Returns a snapshot taken under the set's lock, so callbacks run outside the lock and a
     * listener added during dispatch does not change the loop in progress.
     */
    final List<LocalBundleManager.BundleListener> getListeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    /**
     * Reads the stored list without taking the file lock and only adds entries. If the list holds
     * two entries with the same uniqueName, the later one wins in the map.
     */
    private void prepareBundles() {
        Logger.i("WebAsset.DefaultLocalBundleInfoManager", "[prepare] start prepare localBundleInfo");
        List<LocalBundleInfo> localBundleInfos = readBundleList();
        for (LocalBundleInfo i : localBundleInfos) {
            localBundles.put(i.uniqueName, i);
        }
    }

    /**
     * Returns true at the first existing path, and false when none exist or the KV manager lists
     * no paths.
     */
    private boolean anyFileExists(String s) {
        for (String st : AppContext.getKvManager().getKvFilePaths(s)) {
            if (new File(st).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing or empty stored string yields a new empty list rather than null, so callers can
     * iterate and save without a null check.
     */
    @NonNull
    private List<LocalBundleInfo> readBundleList() {
        String localBundleListJson = kvStoreHolder.get().getString(bundleListKey, null);
        if (TextUtils.isEmpty(localBundleListJson)) {
            return new ArrayList<>();
        }
        List<LocalBundleInfo> localBundleList = JsonUtils.fromJsonArray(localBundleListJson, LocalBundleInfo.class);
        Iterator<LocalBundleInfo> iterator = localBundleList.listIterator();
        while (iterator.hasNext()) {
            LocalBundleInfo next = iterator.next();
            // Entries without a uniqueName are dropped here because every caller matches on it and
            // the map cannot take a null key.
            if (next == null || next.uniqueName == null) {
                iterator.remove();
            }
        }
        return localBundleList;
    }

    /**
     * Sends one of the UpdateType codes with a single bundle and the sending process's name. The
     * intent is limited to this app's package.
     */
    private void sendBundleBroadcast(@NonNull LocalBundleInfo newLocalBundle, @UpdateType int updateType) {
            Intent intent = new Intent();

            String subProcessName = AppUtils.getProcessName(AppContext.getApplication().getApplicationContext());
            intent.setPackage(AppContext.getApplication().getApplicationContext().getPackageName())
                    .setAction(bundleUpdateAction)
                    .putExtra("intent_key_event_type", updateType)
                    .putExtra("bundle_info", newLocalBundle)
                    .putExtra("sub_process_name", subProcessName);
            Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "sendBroadcast from process: %s, eventType: %s, with bundle: %s", subProcessName, updateType, newLocalBundle);
            BroadcastUtils.sendBroadcast(AppContext.getContext(), intent);
    }

    /**
     * Same intent as sendBundleBroadcast plus the previous bundle under "old_bundle_info". It is
     * used for upgrades and downgrades, so receivers get both the old and the new entry.
     */
    private void sendUpdateBroadcast(@NonNull LocalBundleInfo oldLocalBundle, @NonNull LocalBundleInfo newLocalBundle, @UpdateType int updateType) {
            Intent intent = new Intent();

            String subProcessName = AppUtils.getProcessName(AppContext.getApplication().getApplicationContext());
            intent.setPackage(AppContext.getApplication().getApplicationContext().getPackageName())
                    .setAction(bundleUpdateAction)
                    .putExtra("intent_key_event_type", updateType)
                    .putExtra("old_bundle_info", oldLocalBundle)
                    .putExtra("bundle_info", newLocalBundle)
                    .putExtra("sub_process_name", subProcessName);
            Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "sendBroadcast from process: %s, eventType: %s, with bundle: %s", subProcessName, updateType, newLocalBundle);
            BroadcastUtils.sendBroadcast(AppContext.getContext(), intent);
    }

    /**
     * Listens for the action this class broadcasts; the receiver is given this instance.
     */
    private void registerReceiver() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(bundleUpdateAction);
            BroadcastUtils.registerReceiver(AppContext.getApplication(), new BundleUpdateReceiver(this), intentFilter);
    }

    // multi process with lock
    private boolean saveBundleList(@NonNull List<LocalBundleInfo> localBundleList) {
        // An empty serialized result makes the save fail without touching the store. Otherwise the
        // boolean from commit() is the result every caller checks before changing memory.
        String bundleListJson = JsonUtils.toJson(localBundleList);
        if (TextUtils.isEmpty(bundleListJson)) {
            return false;
        }
        return kvStoreHolder.get().putString(bundleListKey, bundleListJson).commit();
    }

    /**
     * Returns the removed stored entry. It returns null when the lock is not obtained, the name is
     * not stored or the save fails, and in those cases memory and listeners are left untouched.
     */
    @Nullable
    @Override
    public LocalBundleInfo removeLocalBundle(@NonNull String bundleName) {
        ensurePrepared();
        BundleLock bundleLock = lockStore.tryLock("removeLocalBundle");
        if (bundleLock == null) {
            return null;
        }
        // Reads the stored list again under the lock instead of trusting the map, since another
        // process may have changed it since prepare.
        List<LocalBundleInfo> localBundleList = readBundleList();
        List<LocalBundleInfo> newLocalBundleList = new ArrayList<>();
        LocalBundleInfo removedLocalBundle = null;
        // Every stored entry with the matching name is dropped; if there are several,
        // removedLocalBundle ends as the last one.
        for (LocalBundleInfo i : localBundleList) {
            if (!TextUtils.equals(i.uniqueName, bundleName)) {
                newLocalBundleList.add(i);
            } else {
                removedLocalBundle = i;
            }
        }
        if (removedLocalBundle == null) {
            bundleLock.unlock();
            Logger.v("WebAsset.DefaultLocalBundleInfoManager", "removeLocalBundle failed, local doest not contains bundle: %s", bundleName);
            return null;
        }
        // The memory entry is removed only after the save succeeded.
        boolean saveResult = saveBundleList(newLocalBundleList);
        if (!saveResult) {
            bundleLock.unlock();
            Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "removeLocalBundle bundle: %s, result: %s", bundleName, saveResult);
            return null;
        }
        // A null here means the store had the bundle but this process's map did not. That mismatch
        // is reported as an event, and no listener is called.
        LocalBundleInfo localInMem = localBundles.remove(bundleName);
        if (localInMem == null) {
            EventTracker.event("memLocalDiffWhenRemove").extra(bundleName).report();
        } else {
            // 只通知已安装的
            List<LocalBundleManager.BundleListener> listeners = getListeners();
            Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "removeLocalBundle register listeners = %s", listeners);
            for (LocalBundleManager.BundleListener l : listeners) {
                if (l == null) {
                    continue;
                }
                l.onBundleRemove(localInMem, true);
            }
        }

        // The broadcast carries the stored entry with code 4 and is sent even when the map lacked
        // the bundle.
        sendBundleBroadcast(removedLocalBundle, 4);
        bundleLock.unlock();
        Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "removeLocalBundle bundle: %s, result: %s", bundleName, saveResult);
        return removedLocalBundle;
    }

    @Nullable
    @Override
    public LocalBundleInfo getLocalBundle(@NonNull String bundleName) {
        ensurePrepared();

        // ensurePrepared runs first, so even an empty-name call triggers the one-time load; an
        // empty name then returns null without a map lookup.
        if (StringUtils.isEmpty(bundleName)) {
            return null;
        }
        return localBundles.get(bundleName);
    }

    /**
     * Copies the stored list from the old store into "web-asset-local-bundle" under "bundle_list",
     * switches this instance to the new name and key, deletes the old store files and reports how
     * long it took. It does nothing when no old file was found at construction.
     */
    @Override
    public void migrateLocalBundleKv() {
        if (!hasOldKvFile) {
            Logger.i("WebAsset.DefaultLocalBundleInfoManager", "migrateLocalBundleKv OldKvFile not Exist!");
            return;
        }

        long start = SystemClock.elapsedRealtime();
        boolean originBundleListIsEmpty = false;

        // Uses lock rather than the tryLock used by the write methods; a null result still ends
        // the migration without changing anything.
        BundleLock bundleLock = lockStore.lock("migrateLocalBundleKv");
        if (bundleLock == null) {
            Logger.i("WebAsset.DefaultLocalBundleInfoManager", "migrateLocalBundleKv can not get lock!");
            return;
        }

        try {
            String oldBundleListKey = StringUtils.decode("X3ZpdGFfY29tcG9uZW50X2xpc3Q=");
            // Read from the legacy store opened here, not through the holder, so the holder is not
            // left holding the legacy store once storeName switches below.
            String originBundleList = AppContext.getKvManager().openKvStore(storeName, true, null).getString(oldBundleListKey, null);
            KvStore newKvStore = AppContext.getKvManager().openKvStore("web-asset-local-bundle", true, null);
            if (!TextUtils.isEmpty(originBundleList)) {
                // On commit failure the method returns inside try: the finally block releases the
                // lock, but the name, key, old files and hasOldKvFile stay as they were, and no
                // timing is reported.
                if (!newKvStore.putString("bundle_list", originBundleList).commit()) {
                    Logger.i("WebAsset.DefaultLocalBundleInfoManager", "migrateLocalBundleKv commit failed!");
                    return;
                }
            } else {
                originBundleListIsEmpty = true;
            }
            Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "migrateLocalBundleKv originBundleList = %s", originBundleList);

            // Switched only after the copy is committed, or when there was nothing to copy. Later
            // accesses that go by storeName and bundleListKey therefore move to the new store only
            // once it holds the data.
            bundleListKey = "bundle_list";
            storeName = "web-asset-local-bundle";

            // Walks the same path list that anyFileExists checked and deletes each existing file,
            // so a later construction finds none and starts on the new store.
            for (String s : AppContext.getKvManager().getKvFilePaths(StringUtils.decode("Vml0YQ=="))) {
                File f = new File(s);
                if (f.exists()) {
                    FileUtils.delete(f);
                }
            }

            hasOldKvFile = false;
        } finally {
            bundleLock.unlock();
        }

        long cost = SystemClock.elapsedRealtime() - start;

        // Cost is the elapsed milliseconds from before taking the lock through the deletions. The
        // tag records whether the old store held no list.
        Map<String, Long> longMap = new HashMap<>();
        longMap.put("costTime", cost);

        Map<String, String> strMap = new HashMap<>();
        strMap.put("event", "migrateLocalBundleKv");
        strMap.put("originBundleListIsEmpty", originBundleListIsEmpty + "");

        PmmParams params = new PmmParams.Builder()
                .groupId(100524L)
                .longData(longMap)
                .tags(strMap)
                .build();
        TrackReporter.getInstance().report(params);
    }

    /**
     * Returns a new list copied from the map values, so callers may change it without affecting
     * the map.
     */
    @NonNull
    @Override
    public Collection<LocalBundleInfo> getAllLocalBundles() {
        ensurePrepared();
        return new ArrayList<>(localBundles.values());
    }

    /**
     * Puts the new bundle first in the stored list and drops any stored entry with the same
     * uniqueName, so each name appears once after the save. Returns false when the lock is not
     * obtained or the save fails; only on success does it update the map, broadcast and call
     * listeners.
     */
    @Override
    public boolean addOrUpgradeLocalBundle(@NonNull LocalBundleInfo newLocalBundle) {
        ensurePrepared();
        final BundleLock bundleLock = lockStore.tryLock("addOrUpgradeLocalBundle");
        if (bundleLock == null) {
            return false;
        }
        // Stamped on the caller's object after the lock is taken and before saving, so it is set
        // even if the save later fails.
        newLocalBundle.setInstallTime(System.currentTimeMillis());

        List<LocalBundleInfo> localBundleList = readBundleList();
        List<LocalBundleInfo> newLocalBundleList = new ArrayList<>();
        newLocalBundleList.add(newLocalBundle);
        for (LocalBundleInfo i : localBundleList) {
            if (!TextUtils.equals(i.uniqueName, newLocalBundle.uniqueName)) {
                newLocalBundleList.add(i);
            }
        }
        boolean saveResult = saveBundleList(newLocalBundleList);
        if (saveResult) {
            // The change type is judged against this process's map, not the stored list: a bundle
            // stored only by another process counts as an add here.
            LocalBundleInfo oldLocalBundle = localBundles.get(newLocalBundle.uniqueName);
            localBundles.put(newLocalBundle.uniqueName, newLocalBundle);

            int updateType;
            if (oldLocalBundle != null) {
                // Any result other than true from VersionUtils.isUpgrade for old then new version
                // is treated as a downgrade (3).
                if (VersionUtils.isUpgrade(oldLocalBundle.version, newLocalBundle.version)) {
                    updateType = 2;
                } else {
                    updateType = 3;
                }
                sendUpdateBroadcast(oldLocalBundle, newLocalBundle, updateType);
            } else {
                updateType = 1;
                sendBundleBroadcast(newLocalBundle, updateType);
            }

            // Listeners hear the same type that was broadcast: 2 goes to onBundleUpgrade, 3 to
            // onBundleDowngrade and 1 to onBundleAdd, each with fromCurrentProcess true.
            List<LocalBundleManager.BundleListener> listeners = getListeners();
            Logger.debugFormat("WebAsset.DefaultLocalBundleInfoManager", "addOrUpgradeLocalBundle listeners = %s, oldLocalBundle = %s", listeners, oldLocalBundle);
            for (LocalBundleManager.BundleListener l : listeners) {
                if (l == null) {
                    continue;
                }
                if (updateType == 2) {
                    l.onBundleUpgrade(oldLocalBundle, newLocalBundle, true);
                } else if (updateType == 3) {
                    l.onBundleDowngrade(oldLocalBundle, newLocalBundle, true);
                } else {
                    l.onBundleAdd(newLocalBundle, true);
                }
            }
        }

        bundleLock.unlock();
        return saveResult;
    }

    /**
     * Copies mcmGroupEnName and schemas from each update onto the stored entry with the same
     * uniqueName. Returns false without saving when no stored entry changed or the lock is not
     * obtained. Listeners are not called; only broadcasts with code 5 are sent.
     */
    @Override
    public boolean updateLocalBundles(@NonNull Collection<LocalBundleInfo> updateBundles) {
        ensurePrepared();
        final BundleLock bundleLock = lockStore.tryLock("updateLocalBundles");
        if (bundleLock == null) {
            return false;
        }
        List<LocalBundleInfo> localBundleList = readBundleList();
        boolean localBundleListUpdated = false;
        for (final LocalBundleInfo localInfo : localBundleList) {
            for (final LocalBundleInfo info : updateBundles) {
                boolean needUpdateSchemas = false;
                if (TextUtils.equals(localInfo.uniqueName, info.uniqueName)) {
                    // order is important
                    if (localInfo.schemas != null && info.schemas != null) {
                        // Sorting happens in place on both lists, including the caller's, so the
                        // comparison ignores order: stored [b, a] and update [a, b] both become
                        // [a, b] and count as equal.
                        Collections.sort(localInfo.schemas);
                        Collections.sort(info.schemas);
                        needUpdateSchemas = !Objects.equals(localInfo.schemas, info.schemas);
                    } else {
                        // When exactly one side is null the schemas differ; when both are null
                        // they match.
                        needUpdateSchemas = localInfo.schemas != null || info.schemas != null;
                    }
                    // An entry is rewritten only if the group name or the sorted schemas differ,
                    // and one such change is enough to make the save happen.
                    if (Objects.equals(localInfo.mcmGroupEnName, info.mcmGroupEnName) && !needUpdateSchemas) {
                        continue;
                    }
                    localInfo.mcmGroupEnName = info.mcmGroupEnName;
                    localInfo.schemas = info.schemas;
                    localBundleListUpdated = true;
                }
            }
        }
        // This is also the path taken when none of the updates names a stored bundle.
        if (!localBundleListUpdated) {
            bundleLock.unlock();
            Logger.v("WebAsset.DefaultLocalBundleInfoManager", "updateLocalBundles, bundles: %s, local do not exist", updateBundles);
            return false;
        }
        boolean saveResult = saveBundleList(localBundleList);
        if (saveResult) {
            // 本进程保存成功，直接使用 localBundles
            for (LocalBundleInfo newInfo : updateBundles) {
                // The map entry is changed in place rather than replaced, so holders of that
                // object see the new values.
                LocalBundleInfo oldInfo = localBundles.get(newInfo.uniqueName);
                if (oldInfo != null) {
                    oldInfo.mcmGroupEnName = newInfo.mcmGroupEnName;
                    oldInfo.schemas = newInfo.schemas;
                }
                // Updates for bundles missing from this process's map are saved, but they are
                // neither applied to memory nor broadcast.
                if (oldInfo != null) {
                    sendBundleBroadcast(oldInfo, 5);
                }
            }
        }

        bundleLock.unlock();
        Logger.infoFormat("WebAsset.DefaultLocalBundleInfoManager", "updateLocalBundles, bundles size: %s, result: %s", updateBundles.size(), saveResult);
        return saveResult;
    }

    @Override
    public void addListener(@NonNull LocalBundleManager.BundleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Synchronized on the instance, and loaded is set before the load, so the stored list is read
     * into the map once per instance and later calls return at once.
     */
    public synchronized void ensurePrepared() {
        if (loaded) {
            return;
        }
        loaded = true;
        prepareBundles();
    }
}
