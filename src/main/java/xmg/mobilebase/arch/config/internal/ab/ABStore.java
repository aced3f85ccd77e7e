package xmg.mobilebase.arch.config.internal.ab;

import android.app.XmgActivityThread;
import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Set;

import app.config5.KeyValueStore;
import app.remoteconfig.BaseStore;
import log.Logger;
import remoteconfig.FileLockHelper;
import remoteconfig.GsonUtil;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.MMKVFileErrorHelper;
import xmg.mobilebase.arch.config.internal.MMKVWriteReadRecord;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.bridge.Constants;

/**
 * Store of the AB switches: one ABItem per key (as JSON) in the "mango_ab" key-value store, with
 * the whole map also kept in mango/raw_ab_data.json as the bottom file.
 */
public class ABStore extends BaseStore<Constants.ABItem> {

    private static final String TAG = "RemoteConfig.ABStore";

    private static final String MODULE_ID = "mango_ab";

    public ABStore() {
        this.migrateFlagKey = "ab_update_flag";
        this.updateTimeKey = "ab_update_time";
        this.isAb = true;
        this.lastUpdateTime = ConfigInitializer.getDelegateSupplier().get("ab_update_time", "");
        this.dataDir = XmgActivityThread.getApplication().getDir("mango", Context.MODE_PRIVATE);
        this.dataFile = new File(this.dataDir, "raw_ab_data.json");
        this.lockHelper = new FileLockHelper("ab_net_update_lock_prefix");
    }

    /**
     * The switch of key, or null when the store has none.
     */
    @Nullable
    public Supplier<Constants.ABItem> getValue(String key) {
        return getAbValue(key);
    }

    /**
     * The AB data was fetched at least once, so its answers are the server's.
     */
    public boolean isAvailable() {
        return isInitialized() && ABWorker.getCurrentVersion() > 0;
    }

    public boolean hasBottomFile() {
        return hasLocalData();
    }

    @Override
    public Supplier<KeyValueStore> createSupplier() {
        return RemoteConfig.getProvider().getCachedStore(MODULE_ID, true);
    }

    @Override
    public Supplier<Constants.ABItem> createValue(String key, String value) {
        final Constants.ABItem item = GsonUtil.fromJsonClass(value, Constants.ABItem.class);
        if (item == null) {
            Logger.w(TAG, "parse ab item failed, key: " + key);
        }
        return () -> item;
    }

    @Override
    public long getLocalTime() {
        return ABWorker.getCurrentVersion();
    }

    @Override
    public boolean isDiskOnly() {
        return MMKVFileErrorHelper.getInstance().hasErrorInfo(MODULE_ID);
    }

    @Override
    public void onSizeMatched() {
        MMKVFileErrorHelper.getInstance().removeErrorInfo(MODULE_ID);
    }

    @Override
    public void logLoadMessage(String msg) {
        MMKVWriteReadRecord.reportLoadDataFailure(MODULE_ID, msg);
    }

    @Override
    public void notifyLoadResult(boolean success, String msg, boolean isUpdate, boolean fileEmpty) {
        MMKVWriteReadRecord.reportLoadDataStatus(MODULE_ID, success, msg, isUpdate, fileEmpty);
    }

    @Override
    public void recordError(String error) {
        MMKVWriteReadRecord.reportSaveFileFailed(MODULE_ID, error);
    }

    @Override
    public void reportErrorCode(int code) {
        MMKVFileErrorHelper.getInstance().updateErrorInfo(MODULE_ID, code);
    }

    @Override
    public void updateState(boolean hasInit, boolean isLoaded, boolean hasFile) {
        MMKVWriteReadRecord.updateReadRecord(MODULE_ID, hasInit, isLoaded, hasFile);
    }

    @Override
    public void checkWriteResult(ConfigState state, boolean isRetry) {
        MMKVWriteReadRecord.updateWriteRecord(MODULE_ID, state, isRetry);
    }

    @Override
    public void reportErrorCodes(Set<String> errorSet) {
        MMKVWriteReadRecord.reportWriteErrorCodes(MODULE_ID, errorSet);
        MMKVWriteReadRecord.reportWrite(MODULE_ID);
    }
}
