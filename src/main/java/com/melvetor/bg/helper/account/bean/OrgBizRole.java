/*
 * One organization assignment of an account: id, type, name, warehouse id and role codes. Gson
 * maps the JSON keys roleCodeList and wid onto bizRoles and warehouseId.
 */
package com.melvetor.bg.helper.account.bean;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class OrgBizRole implements Serializable {
    long orgId;
    int orgType;
    String orgName;
    @SerializedName("roleCodeList")
    List<String> bizRoles;
    @SerializedName("wid")
    long warehouseId;

    @NonNull
    @Override
    public String toString() {
        return "【" + "orgId: " + orgId
                + ", orgType: " + orgType
                + ", orgName: " + orgName
                + ", warehouseId: " + warehouseId
                + ", bizRoles: " + (bizRoles != null ? bizRoles.toString() : "null" + "】");
    }
}
