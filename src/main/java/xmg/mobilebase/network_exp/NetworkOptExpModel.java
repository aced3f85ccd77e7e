/*
 * Holds one experiment flag, read from JSON through a shared Gson instance and written back out as
 * JSON, as report tags or as a log string. toNetworkOptExpModel never returns null: empty input, a
 * parse error or a null parse result all fall back to a fresh instance.
 */
package xmg.mobilebase.network_exp;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import log.Logger;

@Keep
public class NetworkOptExpModel {
    private static final transient String TAG = "NetworkOptExpModel";
    @NonNull
    private static transient Gson gson = new Gson();

    @SerializedName("f_exp_sl_add_extra_common_header")
    public boolean f_exp_sl_add_extra_common_header = true;

    @NonNull
    public static NetworkOptExpModel toNetworkOptExpModel(@Nullable String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                NetworkOptExpModel networkOptExpModel = gson.fromJson(json, NetworkOptExpModel.class);
                if (networkOptExpModel != null) {
                    return networkOptExpModel;
                }
            } catch (Throwable e) {
                // Only the exception message is logged, and the method goes on to the default
                // instance.
                Logger.errorFormat(TAG, "toNetworkOptExpModel e:%s", e.getMessage());
            }
        }
        return new NetworkOptExpModel();
    }

    @Nullable
    public static String toJsonStr(@NonNull NetworkOptExpModel networkOptExpModel) {
        return gson.toJson(networkOptExpModel);
    }

    @NonNull
    public Pair<HashMap<String, String>, HashMap<String, Long>> getReportData() {
        Pair<HashMap<String, String>, HashMap<String, Long>> expData = new Pair<>(new HashMap<>(), new HashMap<>());
        // The flag becomes "1" or "0" in the string map, and the long map is left empty.
        expData.first.put("f_exp_sl_add_extra_common_header", f_exp_sl_add_extra_common_header ? "1" : "0");
        return expData;
    }

    @Override
    @NonNull
    public String toString() {
        final StringBuffer sb = new StringBuffer("NetworkOptExpModel{");
        sb.append("f_exp_sl_add_extra_common_header=").append(f_exp_sl_add_extra_common_header);
        sb.append('}');
        return sb.toString();
    }
}
