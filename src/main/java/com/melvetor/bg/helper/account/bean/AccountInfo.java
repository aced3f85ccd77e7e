/*
 * Holds a signed-in account's identity and its organization role entries, and is passed around as
 * Serializable data. Getters for the current entry return 0, an empty string or an empty list when
 * no current entry is set. The full org list is scanned to collect every role or to find the type
 * of one org.
 */
package com.melvetor.bg.helper.account.bean;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.melvetor.bg.base.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.melvetor.bg.utils.CollectionUtils;

@Keep
public class AccountInfo implements Serializable {
    String uid;
    String mobile;
    String loginName;
    String synonym;
    OrgRoleInfo orgRoleInfo;
    OrgBizRole currentOrgBizRole;

    /**
     * Collects the role codes of every org entry in list order and keeps duplicates. Entries whose
     * bizRoles is null are skipped, and a new empty list is returned when there is no org data.
     */
    public List<String> getAllRoleList() {
        List<String> result = new ArrayList<>();
        if (orgRoleInfo == null || CollectionUtils.isEmpty(orgRoleInfo.orgBizRoleList)) {
            return result;
        }
        for (OrgBizRole one : orgRoleInfo.orgBizRoleList) {
            if (one.bizRoles != null) {
                result.addAll(one.bizRoles);
            }
        }
        return result;
    }

    /**
     * Linear search where the first entry with a matching id wins. An orgId of 0 returns 0 at
     * once, so 0 also stands for "not found".
     */
    public int getOrgTypeByOrgId(long orgId) {
        if (orgId == 0) {
            return 0;
        }
        if (orgRoleInfo == null || CollectionUtils.isEmpty(orgRoleInfo.orgBizRoleList)) {
            return 0;
        }
        for (OrgBizRole one : orgRoleInfo.orgBizRoleList) {
            if (one != null && one.orgId == orgId) {
                return one.orgType;
            }
        }
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "【" + "uid: " + uid
                + ", mobile: " + mobile
                + ", isStationHolder: "
                + ", orgRoleInfo: " + (orgRoleInfo != null ? orgRoleInfo.toString() : "null")
                + ", currentOrgBizRole: " + (currentOrgBizRole != null ? currentOrgBizRole.toString() : "null" + "】");
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getSynonym() {
        return synonym;
    }

    public void setSynonym(String synonym) {
        this.synonym = synonym;
    }

    public long getCurOrgId() {
        return currentOrgBizRole != null ? currentOrgBizRole.orgId : 0;
    }

    public String getCurOrgName() {
        return currentOrgBizRole != null ? currentOrgBizRole.orgName : "";
    }
    public long getCurOrgType() {
        return currentOrgBizRole != null ? currentOrgBizRole.orgType : 0;
    }

    /**
     * Returns the current entry's own list, which is null if that entry has no role codes, or a
     * fresh empty list when there is no current entry.
     */
    public List<String> getCurRoleList() {
        return currentOrgBizRole != null ? currentOrgBizRole.bizRoles : new ArrayList<>();
    }
    public String getCurRoleListString() {
        // Comma-joined through StringUtil, or an empty string when there is no current entry.
        return currentOrgBizRole != null ? StringUtil.join(currentOrgBizRole.bizRoles, ",") : "";
    }

    public long getCurWarehouseId() {
        return currentOrgBizRole != null ? currentOrgBizRole.warehouseId : 0;
    }

    public OrgBizRole getCurrentOrgBizRole() {
        return currentOrgBizRole;
    }

    public String getUid() {
        return uid;
    }

    public String getMobile() {
        return mobile;
    }
}
