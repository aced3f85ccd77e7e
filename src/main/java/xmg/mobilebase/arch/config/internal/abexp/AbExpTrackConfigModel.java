/*
 * Holds the tracking configuration for one experiment as a Gson-mapped model; ABExpPairs parses a
 * list of them from "ab_center.new_report_config". Each one carries the experiment id and key, the
 * log patterns to match (ABExpTrackModel), related flags, three int options, three lists of
 * KeyValue groups, and report strategies. Gson sets the private fields from the JSON names in the
 * annotations. A missing key leaves lists and arrays null and ints 0, so readers must check the
 * nullable getters.
 */
package xmg.mobilebase.arch.config.internal.abexp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AbExpTrackConfigModel implements Serializable {

    @SerializedName("exp_id")
    @Nullable
    private String expId;

    @SerializedName("key")
    @Nullable
    private String key;

    @SerializedName("match_log")
    @Nullable
    private List<ABExpTrackModel> matchLogList;

    @SerializedName("related_flag")
    @Nullable
    private List<String> relatedFlag;

    /**
     * Zero when the JSON omits "track_type"; the same holds for frequency and manual_track below.
     */
    @SerializedName("track_type")
    private int trackType;

    @SerializedName("frequency")
    private int frequency;

    @SerializedName("manual_track")
    private int manualTrack;

    /**
     * Three KeyValue lists share one shape: each entry is a group id plus a map from a name to
     * string values.
     */
    @SerializedName("pmm")
    @Nullable
    private List<KeyValue> pmmList;

    @SerializedName("cmt")
    @Nullable
    private List<KeyValue> cmtList;

    @SerializedName("pmm_error")
    @Nullable
    private List<KeyValue> pmmErrorList;

    /**
     * Null when the JSON has no "report_strategy" array.
     */
    @SerializedName("report_strategy")
    @Nullable
    private List<ReportStrategy> reportStrategy;

    public static final int CAN_TRACK_TYPE = 0x1;


    @Nullable
    public List<KeyValue> getCmtList() {
        return cmtList;
    }

    @Nullable
    public String getExpId() {
        return expId;
    }

    public int getFrequency() {
        return frequency;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    public int getManualTrack() {
        return manualTrack;
    }

    @Nullable
    public List<ABExpTrackModel> getMatchLogList() {
        return matchLogList;
    }

    @Nullable
    public List<KeyValue> getPmmErrorList() {
        return pmmErrorList;
    }

    @Nullable
    public List<KeyValue> getPmmList() {
        return pmmList;
    }

    @Nullable
    public List<String> getRelatedFlag() {
        return relatedFlag;
    }

    @Nullable
    public List<ReportStrategy> getReportStrategy() {
        return reportStrategy;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setCmtList(@Nullable List<KeyValue> cmtList) {
        this.cmtList = cmtList;
    }

    public void setExpId(String expId) {
        this.expId = expId;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setManualTrack(int manualTrack) {
        this.manualTrack = manualTrack;
    }

    public void setMatchLogList(List<ABExpTrackModel> matchLogList) {
        this.matchLogList = matchLogList;
    }

    public void setPmmErrorList(@Nullable List<KeyValue> pmmErrorList) {
        this.pmmErrorList = pmmErrorList;
    }

    public void setPmmList(@Nullable List<KeyValue> pmmList) {
        this.pmmList = pmmList;
    }

    public void setRelatedFlag(@Nullable List<String> relatedFlag) {
        this.relatedFlag = relatedFlag;
    }

    public void setReportStrategy(@Nullable List<ReportStrategy> reportStrategy) {
        this.reportStrategy = reportStrategy;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    @NonNull
    @Override
    public String toString() {
        // KeyValue defines no toString, so its entries print as the default class-and-hash form.
        return "AbExpTrackConfigModel{" +
                "expId='" + expId + '\'' +
                ", key='" + key + '\'' +
                ", matchLogList=" + matchLogList +
                ", relatedFlag=" + relatedFlag +
                ", trackType=" + trackType +
                ", frequency=" + frequency +
                ", manualTrack=" + manualTrack +
                ", pmmList=" + pmmList +
                ", cmtList=" + cmtList +
                ", pmmErrorList=" + pmmErrorList +
                ", reportStrategy=" + reportStrategy +
                '}';
    }

    /**
     * Group id with a map from names to string lists. The map is null when "key_vals" is missing,
     * and the id is 0 when "group_id" is missing.
     */
    public static class KeyValue implements Serializable {

        @SerializedName("group_id")
        private long groupId;

        @Nullable
        @SerializedName("key_vals")
        private Map<String, List<String>> keyValues;

        public long getGroupId() {
            return groupId;
        }

        @Nullable
        public Map<String, List<String>> getKeyValues() {
            return keyValues;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public void setKeyValues(@Nullable Map<String, List<String>> keyValues) {
            this.keyValues = keyValues;
        }
    }

    /**
     * Two int arrays and a delay read from "vids", "times" and "delay". The arrays stay null and
     * the delay 0 when their keys are absent.
     */
    public static class ReportStrategy implements Serializable {

        @SerializedName("vids")
        @Nullable
        private int[] vids;

        @SerializedName("times")
        @Nullable
        private int[] times;

        @SerializedName("delay")
        private int delay;

        @NonNull
        @Override
        public String toString() {
            // Arrays.toString prints "null" for a missing array instead of throwing.
            return "ReportStrategy{" +
                    "vids=" + Arrays.toString(vids) +
                    ", times=" + Arrays.toString(times) +
                    ", delay=" + delay +
                    '}';
        }

        public int getDelay() {
            return delay;
        }

        /**
         * Returns the array itself, so a caller's changes to it are seen by this model.
         */
        public int[] getTimes() {
            return times;
        }

        public int[] getVids() {
            return vids;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public void setTimes(int[] times) {
            this.times = times;
        }

        public void setVids(int[] vids) {
            this.vids = vids;
        }
    }
}
