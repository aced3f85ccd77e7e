/*
 * Plain data holder for three nullable string fields, each starting as an empty string, with a
 * toString that prints them in order; the last one is labelled "BizUnit" in the output.
 */
package xmg.mobilebase.multiactive;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MultiActiveInfo {
    public MultiActiveInfo() {
    }

    @Nullable
    public String shardKey = "";

    @Nullable
    public String shardValue = "";

    @Nullable
    public String bizUnit = "";

    @Override
    @NonNull
    public String toString() {
        final StringBuffer sb = new StringBuffer("MultiActiveInfo{");
        sb.append("shardKey='").append(shardKey).append('\'');
        sb.append(", shardValue='").append(shardValue).append('\'');
        sb.append(", BizUnit='").append(bizUnit).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
