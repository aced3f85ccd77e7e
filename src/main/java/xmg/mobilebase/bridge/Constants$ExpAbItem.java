/*
 * Holds one string-valued experiment entry read by Gson from the JSON keys k, v and t. Equality
 * and hashing use all three fields together.
 */
package xmg.mobilebase.bridge;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class Constants$ExpAbItem implements Serializable {
    @SerializedName("k")
    @NonNull
    public String key;
    /**
     * 实验值
     */
    @SerializedName("v")
    @NonNull
    public String value;
    /**
     * 实验标记
     */
    @SerializedName("t")
    @NonNull
    public String tag;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Constants$ExpAbItem expAbItem = (Constants$ExpAbItem) o;
        // Calls equals directly on each of this item's fields, so it relies on key, value and tag
        // being non-null as annotated; the other item's fields may be null and simply compare
        // unequal.
        return key.equals(expAbItem.key) && value.equals(expAbItem.value) && tag.equals(expAbItem.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, tag);
    }

    @NonNull
    @Override
    public String toString() {
        return "ExpAbItem{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", tag='" + tag + '\'' +
                '}';
    }
}
