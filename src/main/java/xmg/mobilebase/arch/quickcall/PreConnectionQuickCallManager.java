package xmg.mobilebase.arch.quickcall;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class PreConnectionQuickCallManager {
    @Keep
    public static final class PreConnectionConfig {

        @SerializedName("initDelay")
        int initDelay = 0;

        @SerializedName("keepAliveDuration")
        int keepAliveDuration = 50000;

        @NonNull
        public String toString() {
            return new StringBuffer("PreConnectionConfig{").append("initDelay=").append(this.initDelay).append(", keepAliveDuration=").append(this.keepAliveDuration).append('}').toString();
        }
    }
}
