/*
 * Gson bean whose nullable configs map, read from the "configs" field, maps each key to its
 * FullValue.
 */
package xmg.mobilebase.arch.config.base.bean;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class ConfigBean implements Serializable {

    @SerializedName("configs")
    @Nullable
    public Map<String, FullValue> configs;

}
