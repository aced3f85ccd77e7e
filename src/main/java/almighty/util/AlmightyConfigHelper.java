/*
 * Turns a JSON array string of component update entries into ComponentConfigBean objects, each
 * with an id, a version and a delay. The helper is a lazily created process-wide singleton.
 */
package almighty.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;
import xmg.mobilebase.almighty.bean.ComponentConfigBean;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;

public class AlmightyConfigHelper {

    private static volatile AlmightyConfigHelper instance;
    @NonNull
    private final AlmightyConfigSystem config;

    private AlmightyConfigHelper(@NonNull AlmightyConfigSystem config) {
        this.config = config;
    }

    /**
     * Double-checked creation on the volatile field: only the config from the first call is kept,
     * and later arguments are ignored.
     */
    public static AlmightyConfigHelper getInstance(@NonNull AlmightyConfigSystem config) {
        if (instance == null) {
            synchronized (AlmightyConfigHelper.class) {
                if (instance == null) {
                    instance = new AlmightyConfigHelper(config);
                }
            }
        }
        return instance;
    }

    /**
     * Returns an empty list for null, empty or malformed input, and never returns null. For
     * example, [{"id":"a","version":"1.0","delay":300},{"id":"b"}] gives one bean (a, 1.0, 300),
     * because the second entry has no version.
     */
    @NonNull
    public List<ComponentConfigBean> parseComponentUpdateList(@Nullable String almightyUpdateConfig) {
        if (StringUtils.isEmpty(almightyUpdateConfig)) {
            return new ArrayList<>(0);
        }
        @Nullable
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(almightyUpdateConfig);
        } catch (JSONException e) {
            Logger.warnWithCause("Almighty.AlmightyConfigHelper", "getComponentUpdateBeanList", e);
        }
        if (jsonArray == null || jsonArray.length() == 0) {
            return new ArrayList<>(0);
        }
        final int length = jsonArray.length();
        final List<ComponentConfigBean> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Elements that are not JSON objects are skipped, not rejected.
            final JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }
            // optString returns "" for a missing key, and optLong returns 0, so a missing delay
            // means no delay.
            final String id = jsonObject.optString("id");
            final String version = jsonObject.optString("version");
            final long delay = jsonObject.optLong("delay");
            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(version)) {
                continue;
            }
            list.add(new ComponentConfigBean(id, version, delay));
        }
        return list;
    }
}
