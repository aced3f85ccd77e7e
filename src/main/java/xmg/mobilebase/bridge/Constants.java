package xmg.mobilebase.bridge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class Constants {
    /**
     * Gson maps these fields to the one-letter keys "k", "v", "t" and "h". Renaming a key breaks
     * reading of payloads that were already produced.
     */
    public static class ABItem implements Serializable {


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
            ABItem abItem = (ABItem) o;
            // A null reason is equal only to a null reason, as Objects.equals would do. All four
            // fields take part, matching hashCode.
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

    /**
     * Gson maps these fields to the keys "k", "v" and "t". Unlike ABItem, the value here is a string,
     * not a boolean.
     */
    public static class ExpAbItem implements Serializable {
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
            ExpAbItem expAbItem = (ExpAbItem) o;
            // Two items are equal only when all three fields match. These are the same fields hashCode
            // uses.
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
}
