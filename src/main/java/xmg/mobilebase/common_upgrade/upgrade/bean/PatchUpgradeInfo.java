package xmg.mobilebase.common_upgrade.upgrade.bean;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * A hot patch offered for this build: its version and the commit it was built from, besides the
 * package fields.
 */
public class PatchUpgradeInfo extends BaseUpgradeInfo {
    @SerializedName("patch_version")
    public long patchVersion;
    @SerializedName("commit_id")
    public String commitId;

    @Override
    @NonNull
    public String toString() {
        return "PatchUpgradeInfo{patchVersion=" + patchVersion + ", commitId='" + commitId + '\'' + ", md5='" + md5 + '\''
                + ", size=" + size + ", url='" + url + '\'' + ", version='" + version + '\'' + ", buildNo=" + buildNo + '}';
    }
}
