/*
 * Holds one boolean experiment entry that Gson fills from the short JSON keys k, v, t and h, and
 * that Java serialization can also write. Equality and hashing both cover all four fields, so two
 * items are equal only when key, value, type and reason all match.
 */
package xmg.mobilebase.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class Constants$ABItem implements Serializable {


    @SerializedName("k")
    @Nullable
    public String key;
    /**
     * 实验值
     */
    @SerializedName("v")
    public boolean value;
    @SerializedName("t")
    public int type;
    @SerializedName("h")
    @Nullable
    public String reason;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Constants$ABItem abItem = (Constants$ABItem) o;
        // A null reason matches only another null reason; a non-null reason is compared with
        // String.equals, so the branch gives the same answer Objects.equals would.
        if (reason == null) {
            return value == abItem.value && type == abItem.type && Objects.equals(key, abItem.key) && abItem.reason == null;
        } else {
            return value == abItem.value && type == abItem.type && Objects.equals(key, abItem.key) && reason.equals(abItem.reason);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, type, reason);
    }

    @NonNull
    @Override
    public String toString() {
        return "ABItem{" +
                "key='" + key + '\'' +
                ", value=" + value +
                ", type=" + type +
                ", reason=" + reason +
                '}';
    }
}
