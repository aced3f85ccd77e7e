/*
 * Describes one locally installed bundle, with each field mapped to a JSON key by Gson's
 * SerializedName. Equality rests on uniqueName alone: equals compares only that field and hashCode
 * hashes only it. So two records of the same bundle with different versions or directories are
 * equal, and only one of them is kept in a HashSet or used as a map key.
 */
package xmg.mobilebase.web_asset.core.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import java.util.Objects;

public class LocalBundleInfo implements Serializable {
    public static final int BUNDLE_META_INFO_VERSION = 0;

    private static final long serialVersionUID = -9183556590188529807L;

    @SerializedName("uniqueName")
    public String uniqueName;

    @SerializedName("version")
    public String version;

    @SerializedName("dirName")
    public String dirName;

    @SerializedName("build_no")
    public String buildNumber;

    /**
     * Starts as an empty string rather than null. It keeps that value when the JSON has no such
     * key, because Gson fills an instance made with the class's no-argument constructor.
     */
    @SerializedName("mcm_group_en_name")
    public String mcmGroupEnName = "";

    @SerializedName("dir_schemas")
    @Nullable
    public List<String> schemas;

    /**
     * The field is private but still read and written by Gson under install_time, and it stays 0
     * when that key is absent.
     */
    @SerializedName("install_time")
    private long installTime;

    public long getInstallTime() {
        return installTime;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalBundleInfo that = (LocalBundleInfo) o;
        // For example, two records with the same uniqueName but versions "1" and "2" are equal
        // here.
        return Objects.equals(uniqueName, that.uniqueName);
    }

    @NonNull
    public String getBundleId() {
        // The bundle id is the same field that equals and hashCode use.
        return uniqueName;
    }

    @NonNull
    public String getBundleVersion() {
        return version;
    }

    @NonNull
    public String getDirName() {
        return dirName;
    }

    @Nullable
    public List<String> getSchemas() {
        return schemas;
    }

    @Override
    public int hashCode() {
        // Hashing only uniqueName keeps hashCode in step with equals for any two objects whose
        // uniqueName is set.
        if (uniqueName != null) {
            return uniqueName.hashCode();
        }

        return super.hashCode();
    }

    @Override
    public String toString() {
        return "LocalBundleInfo{" +
                "uniqueName='" + uniqueName + '\'' +
                ", version='" + version + '\'' +
                ", dirName='" + dirName + '\'' +
                ", buildNumber='" + buildNumber + '\'' +
                ", mcmGroupEnName='" + mcmGroupEnName + '\'' +
                ", schemas=" + schemas +
                ", installTime=" + installTime +
                '}';
    }
}
