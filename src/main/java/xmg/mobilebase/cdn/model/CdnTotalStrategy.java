package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class CdnTotalStrategy {

    @SerializedName("backup_domain_strategy")
    @Nullable
    private List<Backup> backupStrategy;

    @SerializedName("domain_detect_info")
    @Nullable
    private List<CdnDetectUrl> cdnDetectStrategy;

    @SerializedName("preheat_strategy")
    @Nullable
    private List<CdnFirm> cdnFirmStrategy;

    /**
     * Both int thresholds stay 0 when their key is missing. Every list and retryInfo stays null
     * instead.
     */
    @SerializedName("domain_detect_threshold")
    private int downgradeCountThreshold;

    @SerializedName("domain_ban_threshold")
    private int failedCountThreshold;

    @SerializedName("free_flow_strategy")
    @Nullable
    private List<FreeFlow> freeFlowStrategy;

    @SerializedName("ip_strategy")
    @Nullable
    private List<IpDowngradeAddress> ipStrategy;

    @SerializedName("retry_info")
    @Nullable
    private RetryInfo retryInfo;

    @SerializedName("route_strategy")
    @Nullable
    private List<RedirectModel> routeStrategy;

    /**
     * Calls initDomainAndWeight on each backup entry. A null or empty list does nothing, and null
     * entries are skipped.
     */
    public void transformBackupStrategy() {
        List<Backup> list = this.backupStrategy;
        if (list == null || list.size() == 0) {
            return;
        }
        for (Backup backup : this.backupStrategy) {
            if (backup != null) {
                backup.initDomainAndWeight();
            }
        }
    }

    /**
     * Does the same pass over the preheat entries, with the same handling of null and empty input.
     */
    public void transformCdnFirmStrategy() {
        List<CdnFirm> list = this.cdnFirmStrategy;
        if (list == null || list.size() == 0) {
            return;
        }
        for (CdnFirm cdnFirm : this.cdnFirmStrategy) {
            if (cdnFirm != null) {
                cdnFirm.initDomainAndWeight();
            }
        }
    }

    @Nullable
    public List<Backup> getBackupStrategy() {
        return this.backupStrategy;
    }

    @Nullable
    public List<CdnDetectUrl> getCdnDetectStrategy() {
        return this.cdnDetectStrategy;
    }

    @Nullable
    public List<CdnFirm> getCdnFirmStrategy() {
        return this.cdnFirmStrategy;
    }

    public int getDowngradeCountThreshold() {
        return this.downgradeCountThreshold;
    }

    public int getFailedCountThreshold() {
        return this.failedCountThreshold;
    }

    @Nullable
    public List<FreeFlow> getFreeFlowStrategy() {
        return this.freeFlowStrategy;
    }

    @Nullable
    public List<IpDowngradeAddress> getIpStrategy() {
        return this.ipStrategy;
    }

    @Nullable
    public RetryInfo getRetryInfo() {
        return this.retryInfo;
    }

    @Nullable
    public List<RedirectModel> getRouteStrategy() {
        return this.routeStrategy;
    }

    public void setBackupStrategy(@Nullable List<Backup> list) {
        this.backupStrategy = list;
    }

    public void setCdnDetectStrategy(@Nullable List<CdnDetectUrl> list) {
        this.cdnDetectStrategy = list;
    }

    public void setCdnFirmStrategy(@Nullable List<CdnFirm> list) {
        this.cdnFirmStrategy = list;
    }

    public void setDowngradeCountThreshold(int threshold) {
        this.downgradeCountThreshold = threshold;
    }

    public void setFailedCountThreshold(int threshold) {
        this.failedCountThreshold = threshold;
    }

    public void setFreeFlowStrategy(@Nullable List<FreeFlow> list) {
        this.freeFlowStrategy = list;
    }

    public void setIpStrategy(@Nullable List<IpDowngradeAddress> list) {
        this.ipStrategy = list;
    }

    public void setRetryInfo(@Nullable RetryInfo retryInfo) {
        this.retryInfo = retryInfo;
    }

    public void setRouteStrategy(@Nullable List<RedirectModel> list) {
        this.routeStrategy = list;
    }
}
