/*
 * Holds the signed-in account as a process-wide singleton, parsed from JSON that the constructor
 * reads from the key-value store under "userPersistKey". updateAccount replaces the in-memory
 * account. Each getter returns 0, an empty string or a new empty list while no account is parsed,
 * so callers need no null checks. clear only removes stored keys; the in-memory account changes
 * only through updateAccount.
 */
package app.auth;

import android.text.TextUtils;

import com.melvetor.bg.helper.account.bean.AccountInfo;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.google.gson.Gson;

import app.channel.TmsChannel;
import app.debug.KvStore;

import java.util.ArrayList;
import java.util.List;

public class AccountManager {

    private static final String LOG_TAG = "AccountManager";

    private AccountInfo account;

    public void clear(String source) {
        Log.d("AccountManager", "clear reason=" + source);
        final KvStore store = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        store.remove("userPersistKey");
        store.remove("user_id");
    }

    /**
     * Prefers the login name and falls back to the mobile number when that is empty; gives "" when
     * there is no account.
     */
    public String getAccountName() {
        String accountName = "";
        if (account != null) {
            accountName = account.getLoginName();
            if (TextUtils.isEmpty(accountName)) {
                accountName = account.getMobile();
            }
        }
        return accountName;
    }

    /**
     * Null or empty input sets account to null. A parse failure is only logged and leaves the
     * previous account in place, while JSON that Gson parses to null, such as the literal null,
     * also clears it.
     */
    public void updateAccount(String loginBean) {
        if (TextUtils.isEmpty(loginBean)) {
            account = null;
            return;
        }

        try {
            account = new Gson().fromJson(loginBean, AccountInfo.class);
            Log.debug(LOG_TAG, "updateAccount: " + (account != null ? account.toString() : "null"));
        } catch (Throwable e) {
            Log.debug(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, under
     * class-initialization locking, so the store read in the constructor is deferred until then.
     */
    private static class InstanceHolder {
        private static final AccountManager INSTANCE = new AccountManager();
    }

    private AccountManager() {
        final KvStore store = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        final String save = store.getString("userPersistKey","");
        updateAccount(save);
    }

    public static AccountManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public long getCurOrgId() {
        return account == null ? 0 : account.getCurOrgId();
    }

    public String getCurOrgName() {
        return account == null ? "" : account.getCurOrgName();
    }

    public long getCurOrgType() {
        return account == null ? 0 : account.getCurOrgType();
    }

    public List<String> getCurRoleList() {
        return account == null ? new ArrayList<>() : account.getCurRoleList();
    }

    public String getCurRoleListString() {
        return account == null ? "" : account.getCurRoleListString();
    }

    public String getUid() {
        return account == null ? "" : account.getUid();
    }

    public long getCurWarehouseId() {
        return account == null ? 0 : account.getCurWarehouseId();
    }

    public boolean isLoggedIn() {
        return account != null;
    }

}
