/*
 * Keeps the bg id both in a static field and in the default TmsChannel key-value store under
 * "pdd_id", and answers id, uid and version queries for its subclasses. The in-memory copy exists
 * only after saveBgId runs in this process. getBgId prefers the stored value and falls back to
 * memory, reporting when the two disagree.
 */
package com.melvetor.bg.app.provider;

import android.text.TextUtils;

import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import app.channel.TmsChannel;
import app.debug.KvStore;

import xmg.mobilebase.arch.foundation.Foundation;

public class BaseProvider {
    /**
     * Shared by all instances and starts empty, so getBgId returns an empty string when neither
     * the store nor memory holds an id.
     */
    private static String bgId = "";

    public static void saveBgId(String id) {
        bgId = id;
        // Memory is set before the store write, so getBgId in this process can still answer if the
        // stored value later reads back empty.
        KvStore store = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        store.putString("pdd_id", id);
    }

    public String getBgId() {
        KvStore store = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        String id = store.getString("pdd_id");
        if (TextUtils.isEmpty(id)) {
            // fall back to the in-memory id when the stored one is missing
            if (!TextUtils.isEmpty(bgId)) {
                // An empty store with a non-empty memory id means a saved id did not persist; it
                // is logged and reported, and the memory id is still returned.
                Log.error("BaseProvider", "save bg id null but memory bg id :" + bgId);
                CmtvReportUtils.reportBgIdEmpty();
            }
            id = bgId;
        }
        return id;
    }

    public static int getFlavorCode() {
        return 233;
    }

    public String getVersionName() {
        return Foundation.instance().appTools().versionName();
    }

    /**
     * getBgIdCompat and getBgIdLegacy both delegate to getBgId, so they share its fallback and
     * reporting.
     */
    public String getBgIdCompat() {
        return getBgId();
    }

    public int getVersionCode2() {
        return Foundation.instance().appTools().versionCode();
    }

    public String getBgIdLegacy() {
        return getBgId();
    }

    public String getUid() {
        KvStore store = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        return store.getString("user_id");
    }
}
