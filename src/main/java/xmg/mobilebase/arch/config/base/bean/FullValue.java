/*
 * Models one remotely delivered config entry as read by Gson: an ordered list of
 * device-conditioned values, a fallback value and an app-version limit. getCurVal walks the
 * conditions in order and returns the first value whose brand and OS-version checks both pass,
 * otherwise the fallback. meetAppVerLimit and Condition.meetRom both hand their range checks to
 * ConfigUtils.matchesVersionRange, and meetRom first builds a bracketed range from its two bounds.
 */
package xmg.mobilebase.arch.config.base.bean;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import xmg.mobilebase.arch.foundation.Foundation;

import remoteconfig2.ConfigUtils;

public class FullValue implements Serializable {
    @SerializedName("g")
    @Nullable
    private List<ConditionValue> conditionValues;
    @SerializedName("d")
    @Nullable
    private String defVal;
    @SerializedName("v")
    @Nullable
    private String versionLimit;

    /**
     * Transient, so it is left out of serialization and reads false on a deserialized object until
     * setPreset is called.
     */
    private transient boolean preset = false;

    /**
     * First match wins in list order; for example entries [{Brand "a,B"} to "1", {no condition} to
     * "2"] on a device whose brand is "b" return "1". The result may be null when nothing matches
     * and defVal is unset.
     */
    public String getCurVal() {
        if (conditionValues != null) {
            for (ConditionValue conditionValue : conditionValues) {
                if (conditionValue.condition != null) {
                    if (conditionValue.condition.meet()) {
                        return conditionValue.val;
                    }
                }
            }
        }

        return defVal;
    }

    /**
     * Passes versionLimit exactly as stored, with no defaulting of a missing limit here.
     */
    public boolean meetAppVerLimit() {
        String curVer = Foundation.instance().appTools().versionName();
        return ConfigUtils.matchesVersionRange(curVer, versionLimit);
    }

    public boolean isPreset() {
        return preset;
    }

    public void setDefVal(String defVal) {
        this.defVal = defVal;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    @Override
    public String toString() {
        return "FullValue{" +
                "defVal='" + defVal + '\'' +
                ", versionLimit='" + versionLimit + '\'' +
                ", conditionValues=" + conditionValues +
                ", preset=" + preset +
                '}';
    }

    /**
     * An entry whose condition is null is skipped by getCurVal and never picked.
     */
    public static class ConditionValue implements Serializable {
        @SerializedName("g")
        @Nullable
        public Condition condition;
        @SerializedName("v")
        @Nullable
        public String val;
    }

    public static class Condition implements Serializable {

        @Nullable
        @SerializedName("Brand")
        String brand;//多个用,分割

        @Nullable
        @SerializedName("rs")
        String startRom;
        @Nullable
        @SerializedName("re")
        String endRom;

        /**
         * An empty brand matches every device; otherwise each entry is compared case-insensitively
         * without trimming, so "x,Y" matches a brand "y" but "x, y" does not.
         */
        private boolean meetBrand() {
            if (TextUtils.isEmpty(brand)) {
                return true;
            }

            String curBrand = Foundation.instance().deviceTools().brand();

            String[] brandArray = brand.split(",");
            for (String b : brandArray) {
                if (b != null && b.equalsIgnoreCase(curBrand)) {
                    return true;
                }
            }
            return false;
        }

        private boolean meetRom() {

            if (TextUtils.isEmpty(startRom) && TextUtils.isEmpty(endRom)) {
                return true;
            }

            String curRom = Foundation.instance().deviceTools().oSVersion();

            // Null bounds become open-ended and are written back into the fields, so the
            // normalized bounds persist for later calls; an empty but non-null bound is kept as
            // empty.
            if (startRom == null) {
                startRom = "-\u221E";
            }
            if (endRom == null) {
                endRom = "+\u221E";
            }

            // Replaces the character 'x' for '0' in the start version.
            startRom = startRom.replace("x", "0");

            // Replaces the character 'x' for '99' in the end version.
            endRom = endRom.replace("x", "99");

            // For example a start of "8.x" with no end gives "[8.0:+∞]", and an end of "10.x"
            // becomes "10.99".
            String range = "[" + startRom + ":" + endRom + "]";

            return ConfigUtils.matchesVersionRange(curRom, range);
        }

        /**
         * Brand is checked first, so meetRom and its rewriting of the bounds run only when the
         * brand matches.
         */
        boolean meet() {
            if (!meetBrand()) {
                return false;
            }

            if (!meetRom()) {
                return false;
            }

            return true;
        }

    }

}
