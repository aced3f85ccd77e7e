/*
 * Serializable holder of public login, organization, version and page-state fields plus five
 * string lists, with toString as its only method.
 */
package com.melvetor.bg.mbasic.solratia_mdmcpgimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Numeric fields default to -1, strings to empty and every list to an empty ArrayList, so a new
 * instance has no null fields; isLogin and allPageCanUpdateApk default to true.
 */
public class CpgInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps streams written by other builds readable as long as field
     * changes stay compatible; changing it makes older serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 8447177578569513409L;

    /**
     * 当前登录的用户xmg_id
     */
    public String xmgId = "";

    /**
     * 当前版本的build版本
     */
    public long versionCode = -1;

    /**
     * 是否已经登录
     */
    public boolean isLogin = true;

    /**
     * 登录名
     */
    public String loginName = "";

    /**
     * 当前组织名
     */
    public String orgName = "";

    /**
     * 当前组织id
     */
    public long orgId = -1;

    /**
     * 当前组织type
     */
    public long orgType = -1;

    /**
     * wid,当前仓id
     */
    public long wid = -1;

    /**
     * 是否处于通用首页
     */
    public boolean isHomePage = false;

    /**
     * 是否允许在除首页之外的页面更新apk
     */
    public boolean allPageCanUpdateApk = true;


    /**
     * 角色列表
     */
    public List<String> role = new ArrayList<>();

    /**
     * CPG组件信息
     */
    public List<String> rolesList = new ArrayList<>();

    /**
     * 组织id列表
     */
    public List<String> orgIdList = new ArrayList<>();

    /**
     * 仓id列表
     */
    public List<String> warehouseIdList = new ArrayList<>();

    /**
     * 组织type列表
     */
    public List<String> orgTypeList = new ArrayList<>();

    /**
     * Prints every field, including all lists in full, so the output grows with the list sizes.
     */
    @Override
    public String toString() {
        return "CpgInfo{" +
                "xmgId='" + xmgId + '\'' +
                ", versionCode=" + versionCode +
                ", isLogin=" + isLogin +
                ", loginName='" + loginName + '\'' +
                ", orgName='" + orgName + '\'' +
                ", orgId=" + orgId +
                ", orgType=" + orgType +
                ", wid=" + wid +
                ", isHomePage=" + isHomePage +
                ", allPageCanUpdateApk=" + allPageCanUpdateApk +
                ", role=" + role +
                ", rolesList=" + rolesList +
                ", orgIdList=" + orgIdList +
                ", warehouseIdList=" + warehouseIdList +
                ", orgTypeList=" + orgTypeList +
                '}';
    }
}
