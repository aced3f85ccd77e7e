/*
 * A small identity record that is stored encoded in media metadata and compared with a requested
 * record when a gallery file is picked. Gson maps it from the keys v, p and u, and isMatch does
 * the comparison, including an optional version gate.
 */
package com.melvetor.bg.flutterplugin.pdd_gallery_saver_plugin;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Keep
public class ExifModel implements Serializable {
    @SerializedName("v")
    int version;
    @SerializedName("p")
    String pddId;
    @SerializedName("u")
    String uId;

    /**
     * 与 exifModelNew 比较：exifModelNew 为空直接不通过；
     * exifModelNew 版本号不为 0 时，仅当 modelType 包含 0 且自身版本号为 0 才继续比较字段；
     * exifModelNew 中为空的字段视为匹配。
     */
    public boolean isMatch(ExifModel exifModelNew, List<Integer> modelType) {
        if (exifModelNew == null) {
            return false;
        }
        // A null modelType behaves like an empty list, which rejects any request with a non-zero
        // version.
        if (modelType == null) {
            modelType = new ArrayList<>();
        }
        // Example: a request with version 2 and modelType [0] matches only a stored model whose
        // version is 0; a request with version 0 skips this gate entirely.
        if (exifModelNew.version != 0) {
            boolean in = modelType.contains(0);
            if (!in || version != 0) {
                return false;
            }
        }
        return isItemMatch(exifModelNew.getPddId(), getPddId()) && isItemMatch(exifModelNew.getuId(), getuId());
    }

    /**
     * Callers pass the requested value first, so only a null requested field is a wildcard; an
     * empty string must equal the stored value exactly.
     */
    private boolean isItemMatch(Object exif, Object exifNew) {
        return exif == null || exif.equals(exifNew);
    }

    public String getPddId() {
        return pddId;
    }

    public int getVersion() {
        return version;
    }

    public String getuId() {
        return uId;
    }

    public void setPddId(String pddId) {
        this.pddId = pddId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setuId(String uId) {
        this.uId = uId;
    }

    @Override
    public String toString() {
        return "ExifModel{" +
                "version=" + version +
                ", pddId='" + pddId + '\'' +
                ", uId='" + uId + '\'' +
                '}';
    }
}
