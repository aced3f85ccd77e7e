/*
 * Gson-mapped record that pairs a patch version with a list of integers.
 */
package ui;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ActionReport {
    @SerializedName("patchVersion")
    private long patchVersion;

    /**
     * The JSON key is singular while the field is plural. The list starts empty, so it is non-null
     * when the key is absent.
     */
    @SerializedName("reportActionRecord")
    @NonNull
    private List<Integer> reportActionRecords = new ArrayList<>();

    public long getPatchVersion() {
        return patchVersion;
    }

    @NonNull
    public List<Integer> getReportActionRecords() {
        return reportActionRecords;
    }

    public void setPatchVersion(long patchVersion) {
        this.patchVersion = patchVersion;
    }
}
