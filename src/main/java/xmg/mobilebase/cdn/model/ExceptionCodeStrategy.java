package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Holds groups of response codes read from remote JSON. Each list is null, not empty, when its key
 * is absent, so check a getter's result for null before calling contains() on it.
 */
@Keep
public class ExceptionCodeStrategy {

    @SerializedName("apn_wap_code_list")
    @Nullable
    private List<Integer> apnWapCodeList;

    /**
     * Stays 0 when "apn_wap_failed_count" is missing from the JSON.
     */
    @SerializedName("apn_wap_failed_count")
    private int apnWapFailedCountThreshold;

    @SerializedName("downgrade_code_list")
    @Nullable
    private List<Integer> downgradeCodeList;

    @SerializedName("ignore_code_list")
    @Nullable
    private List<Integer> ignoreCodeList;

    @SerializedName("just_retry_code_list")
    @Nullable
    private List<Integer> justRetryCodeList;

    @SerializedName("no_report_cmt_code_list")
    @Nullable
    private List<Integer> noReportCmtCodeList;

    @SerializedName("no_report_marmot_code_list")
    @Nullable
    private List<Integer> noReportMarmotCodeList;

    @SerializedName("remove_query_code_list")
    @Nullable
    private List<Integer> removeQueryCodeList;

    @SerializedName("use_http_code_list")
    @Nullable
    private List<Integer> useHttpCodeList;

    /**
     * Getters return the stored list itself, and setters keep the list they are given. Changing
     * such a list from outside therefore changes this strategy too.
     */
    @Nullable
    public List<Integer> getApnWapCodeList() {
        return this.apnWapCodeList;
    }

    public int getApnWapFailedCountThreshold() {
        return this.apnWapFailedCountThreshold;
    }

    @Nullable
    public List<Integer> getDowngradeCodeList() {
        return this.downgradeCodeList;
    }

    @Nullable
    public List<Integer> getIgnoreCodeList() {
        return this.ignoreCodeList;
    }

    @Nullable
    public List<Integer> getJustRetryCodeList() {
        return this.justRetryCodeList;
    }

    @Nullable
    public List<Integer> getNoReportCmtCodeList() {
        return this.noReportCmtCodeList;
    }

    @Nullable
    public List<Integer> getNoReportMarmotCodeList() {
        return this.noReportMarmotCodeList;
    }

    @Nullable
    public List<Integer> getRemoveQueryCodeList() {
        return this.removeQueryCodeList;
    }

    @Nullable
    public List<Integer> getUseHttpCodeList() {
        return this.useHttpCodeList;
    }

    public void setApnWapCodeList(@Nullable List<Integer> list) {
        this.apnWapCodeList = list;
    }

    public void setApnWapFailedCountThreshold(int threshold) {
        this.apnWapFailedCountThreshold = threshold;
    }

    public void setDowngradeCodeList(@Nullable List<Integer> list) {
        this.downgradeCodeList = list;
    }

    public void setIgnoreCodeList(@Nullable List<Integer> list) {
        this.ignoreCodeList = list;
    }

    public void setJustRetryCodeList(@Nullable List<Integer> list) {
        this.justRetryCodeList = list;
    }

    public void setNoReportCmtCodeList(@Nullable List<Integer> list) {
        this.noReportCmtCodeList = list;
    }

    public void setNoReportMarmotCodeList(@Nullable List<Integer> list) {
        this.noReportMarmotCodeList = list;
    }

    public void setRemoveQueryCodeList(@Nullable List<Integer> list) {
        this.removeQueryCodeList = list;
    }

    public void setUseHttpCodeList(@Nullable List<Integer> list) {
        this.useHttpCodeList = list;
    }
}
