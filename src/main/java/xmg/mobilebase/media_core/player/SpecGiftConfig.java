/*
 * Decides whether this device may play gift effects, based on a remote JSON config parsed with
 * Gson. getDynamicConfig builds an instance and falls back to the defaults (enabled, no list) when
 * the config is empty or cannot be parsed. isNotAllowGiftPlayer then evaluates it once and caches
 * the answer.
 */
package xmg.mobilebase.media_core.player;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import log.Logger;

import org.json.JSONObject;

import xmg.mobilebase.media_core_api.ExpShell;

/**
 * 不播放礼物动效的设备名单
 */
@Keep
public class SpecGiftConfig {


    /**
     * When false, every device is blocked regardless of the list.
     */
    @SerializedName("default_enable")
    private boolean defaultEnable = true;

    @SerializedName("black_model_brand")
    private List<String> blackList;

    @SerializedName("black_version")
    private List<String> blackVersion;

    public List<String> getBlackList() {
        return blackList;
    }

    public void setBlackList(List<String> blackList) {
        this.blackList = blackList;
    }

    /**
     * Lazily filled cache where null means not yet evaluated, so changes to the list after the
     * first check have no effect.
     */
    private Boolean isEnableShowFullGift;

    public static SpecGiftConfig getDynamicConfig() {
        String str = ExpShell.getInstance().getConfig("gift.player_config", "");

        SpecGiftConfig config = new SpecGiftConfig();
        if (!android.text.TextUtils.isEmpty(str)) {
            Logger.i("SpecGiftConfig", "black list is " + str);
            try {
                JSONObject jsonObject = new JSONObject(str);
                // The real settings are read as a string under player_config. A missing key yields
                // an empty string, which Gson turns into null, so the defaults are kept.
                str = jsonObject.optString("player_config");
                Gson gson = new Gson();
                SpecGiftConfig parsed = gson.fromJson(str, SpecGiftConfig.class);
                if (parsed != null) {
                    config = parsed;
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

        }
        return config;
    }


    public boolean isNotAllowGiftPlayer() {

        if (isEnableShowFullGift == null) {
            isEnableShowFullGift = true;
            if (!defaultEnable) {
                isEnableShowFullGift = false;
                return true;
            }

            if (blackList != null && blackList.size() > 0) {
                for (String str : blackList) {
                    // A match on either the brand or the model blocks the device, e.g. a list
                    // containing this device's Build.MODEL makes the method return true.
                    if (android.text.TextUtils.equals(str, Build.BRAND) || android.text.TextUtils.equals(str, Build.MODEL)) {
                        isEnableShowFullGift = false;
                        return true;
                    }
                }
            }
        }

        return !isEnableShowFullGift;

    }


}
