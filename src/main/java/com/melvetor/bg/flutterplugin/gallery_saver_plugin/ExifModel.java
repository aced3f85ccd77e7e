package com.melvetor.bg.flutterplugin.gallery_saver_plugin;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson fills the fields by reflection, so the class and its fields must survive shrinking.
 */
@Keep
public class ExifModel implements Serializable {

    /**
     * The one-letter JSON keys are the stored format; renaming them breaks reading existing data.
     */
    @SerializedName("v")
    int version;

    @SerializedName("p")
    String pid;

    @SerializedName("u")
    String uId;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getuId() {
        return uId;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    /**
     * A null on the first side acts as a wildcard and matches any value, including null.
     */
    private boolean isItemMatch(Object exifItem, Object userItem) {
        if (exifItem == null) {
            return true;
        }
        return exifItem.equals(userItem);
    }

    /**
     * Null fields of us match anything. A nonzero us.version passes only if tolerantVersions holds
     * 0 and this.version is 0. A null list counts as empty.
     */
    public boolean isMatch(ExifModel us, List<Integer> tolerantVersions) {
        if (us == null) {
            return false;
        }
        if (tolerantVersions == null) {
            tolerantVersions = new ArrayList<>();
        }
        if (us.version != 0) {
            if (!tolerantVersions.contains(0) || this.version != 0) {
                return false;
            }
        }
        return isItemMatch(us.pid, pid) && isItemMatch(us.uId, uId);
    }

    @Override
    public String toString() {
        return "ExifModel{" +
                "version=" + version +
                ", pid='" + pid + '\'' +
                ", uId='" + uId + '\'' +
                '}';
    }
}
