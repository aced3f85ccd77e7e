package background;

import android.text.TextUtils;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import app.channel.TmsChannel;
import app.debug.KvStore;

/**
 * The bg id of this install as the app keeps it (TmsChannel store, key "pdd_id", written by the
 * app's providers), for the events that the background and wake-up traces send.
 */
public class ProcessForeground {

    /** The stored bg id; "" when none is stored yet or no store is there. */
    public static String getBgId() {
        KvStoreProvider provider = ModuleApi.get(KvStoreProvider.class);
        if (provider == null) {
            return "";
        }
        KvStore store = provider.custom(new TmsChannel());
        String id = store == null ? null : store.getString("pdd_id");
        return TextUtils.isEmpty(id) ? "" : id;
    }
}
