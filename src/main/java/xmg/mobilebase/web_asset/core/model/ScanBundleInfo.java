/*
 * Describes a bundle entry read from JSON under the keys shown. isValid requires a non-empty id,
 * URL and directory name. equals compares those three fields and the schema list, but not the
 * install time. hashCode uses only the id, which matches equals because objects that are equal
 * share the same id.
 */
package xmg.mobilebase.web_asset.core.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ScanBundleInfo implements Serializable {
    @SerializedName("cpnt_id")
    @Nullable
    public String bundleId;

    @SerializedName("full_url")
    @Nullable
    public String fullUrl;


    @SerializedName("dir_name")
    @Nullable
    public String dirName;

    @SerializedName("dir_schemas")
    @Nullable
    public List<String> schemas;


    public boolean isValid() {
        // TextUtils.isEmpty is true for both null and "", so either one makes the entry invalid.
        // Schemas may be null and are not checked.
        return !TextUtils.isEmpty(bundleId) && !TextUtils.isEmpty(fullUrl) && !TextUtils.isEmpty(dirName);
    }

    /**
     * Returns true when both values are null or are the same reference. Otherwise it falls to
     * equals, so two lists match only if they hold the same elements in the same order: ["a","b"]
     * does not equal ["b","a"].
     */
    private static boolean objectEquals(@Nullable Object a, @Nullable Object b) {
        if (a == b) {
            return true;
        } else if (a != null && b != null) {
            return a.equals(b);
        }

        return false;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ScanBundleInfo)) return false;
        ScanBundleInfo that = (ScanBundleInfo) obj;
        // bundleInstallTime is left out, so the same entry read at two different install times
        // still compares equal.
        return TextUtils.equals(this.bundleId, that.bundleId) &&
                TextUtils.equals(this.fullUrl, that.fullUrl) &&
                TextUtils.equals(this.dirName, that.dirName) &&
                objectEquals(this.schemas, that.schemas);
    }

    @Override
    public int hashCode() {
        // Equal objects share their bundleId, so hashing the id alone is enough.
        if (bundleId != null) {
            return bundleId.hashCode();
        }

        return super.hashCode();
    }

    public long getBundleInstallTime() {
        return bundleInstallTime;
    }

    public void setBundleInstallTime(long bundleInstallTime) {
        this.bundleInstallTime = bundleInstallTime;
    }

    @SerializedName("bundle_install_time")
    private long bundleInstallTime;

    @Override
    @NonNull
    public String toString() {
        return "ScanBundleInfo{"
                + "bundleId='" + bundleId + '\''
                + "full_url='" + fullUrl + '\''
                + "dir_name='" + dirName + '\''
                + "dir_schemas='" + schemas + '\''
                + "bundle_install_time='" + bundleInstallTime + '\''
                + '}';
    }
}
