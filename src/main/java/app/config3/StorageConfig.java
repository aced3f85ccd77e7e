/*
 * Holds one host together with an optional map from bucket keys to integer values, both mapped by
 * Gson through @SerializedName.
 */
package app.config3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class StorageConfig {

    // 每个 bucket 对应的域名
    public static class BucketConfig {
        // 对应域名
        @NonNull
        @SerializedName("host")
        public String host;

        // 对应每个 bucket 的数值
        @Nullable
        @SerializedName("bucket")
        public Map<String, Integer> bucketCounts;

        /**
         * The host is marked non-null only by its annotation and is stored without any check,
         * while bucketCounts may be null.
         */
        public BucketConfig(@NonNull String host, @Nullable Map<String, Integer> bucketCounts) {
            this.host = host;
            this.bucketCounts = bucketCounts;
        }
    }
}
