/*
 * A user id plus the organization role entries, which Gson reads from the JSON key
 * orgMenuInfoList. AccountInfo walks this list to look up roles and org types.
 */
package com.melvetor.bg.helper.account.bean;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class OrgRoleInfo implements Serializable {
    long userId;
    @SerializedName("orgMenuInfoList")
    List<OrgBizRole> orgBizRoleList;

    @NonNull
    @Override
    public String toString() {
        return "【" + "userId: " + userId
                + ", orgBizRoleList: " + (orgBizRoleList != null ? orgBizRoleList.toString() : "null" + "】");
    }
}
