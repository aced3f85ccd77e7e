/*
 * Gson-bound back-to-origin strategy of one domain; initDomainAndWeight must run after parsing to
 * turn the raw "domain:weight" strings into the parallel lists the getters return, and calling it
 * again rebuilds them.
 */
package xmg.mobilebase.cdn.model;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Back-to-origin strategy of one domain: the domains used, by weight, while the domain is
 * disabled after too many failures.
 */
@Keep
public class Backup {
    @SerializedName("domain")
    @Nullable
    private String domain;

    @SerializedName("backup_list")
    @Nullable
    private List<String> backupList;

    /**
     * Transient, so Gson neither fills nor writes them; the null check below recreates both
     * together when an instance arrives without its initializers run.
     */
    private transient List<String> backupDomainList = new ArrayList<>();
    private transient List<Integer> weightList = new ArrayList<>();

    public void initDomainAndWeight() {
        if (backupDomainList == null) {
            backupDomainList = new ArrayList<>();
            weightList = new ArrayList<>();
        }
        WeightedDomains.parse(backupList, backupDomainList, weightList);
    }

    @Nullable
    public String getDomain() {
        return domain;
    }

    @NonNull
    public List<String> getBackupDomainList() {
        // Hands out the live list, not a copy, so callers see the latest parse.
        return backupDomainList != null ? backupDomainList : new ArrayList<>();
    }

    @NonNull
    public List<Integer> getWeightList() {
        return weightList != null ? weightList : new ArrayList<>();
    }
}
