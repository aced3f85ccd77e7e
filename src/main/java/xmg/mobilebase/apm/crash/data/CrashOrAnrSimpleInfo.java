package xmg.mobilebase.apm.crash.data;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * One earlier crash or ANR kept for the next reports: when it happened and the activity in front.
 */
@Keep
public class CrashOrAnrSimpleInfo {
    @SerializedName("time")
    private long time;

    @SerializedName("activity")
    @Nullable
    private String activity;

    public CrashOrAnrSimpleInfo() {
    }

    public CrashOrAnrSimpleInfo(long time, @Nullable String activity) {
        this.time = time;
        this.activity = activity;
    }

    public long getTime() {
        return time;
    }

    @Nullable
    public String getActivity() {
        return activity;
    }
}
