/*
 * Mutable holder for one notification click, filled through setters and read through getters, with
 * no checks on any value. Besides the parsed fields it keeps the Intent and the push-message
 * Bundle it came from, so a reader can still reach data that was not copied into a field. toString
 * prints only the parsed fields.
 */
package com.melvetor.bg.mbasic.push_interface.model;

import android.content.Intent;
import android.os.Bundle;

/**
 * A click on a push notification: the message's ids, its target and where it came from.
 */
public class PushClickEntity {
    /**
     * The intent the click arrived in. It is left out of toString.
     */
    private Intent originIntent;
    /**
     * The raw message bundle. Like originIntent, it is not printed by toString.
     */
    private Bundle originPushMessageBundle;
    private String msgId;
    private String cId;
    private String userId;
    private String orgId;
    /**
     * Defaults to false. The primitive fields pushType and sendTime default to 0, so an unset
     * value cannot be told from a real zero.
     */
    private boolean fromNotification;
    private String jumpUrl;
    private String bizMsgType;
    private int pushType;
    private long sendTime;

    public Intent getOriginIntent() {
        return originIntent;
    }

    public void setOriginIntent(Intent originIntent) {
        this.originIntent = originIntent;
    }

    public Bundle getOriginPushMessageBundle() {
        return originPushMessageBundle;
    }

    public void setOriginPushMessageBundle(Bundle originPushMessageBundle) {
        this.originPushMessageBundle = originPushMessageBundle;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * The accessors for cId are named getcId and setcId, keeping the field's lowercase c.
     */
    public String getcId() {
        return cId;
    }

    public void setcId(String cId) {
        this.cId = cId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public boolean isFromNotification() {
        return fromNotification;
    }

    public void setFromNotification(boolean fromNotification) {
        this.fromNotification = fromNotification;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }

    public String getBizMsgType() {
        return bizMsgType;
    }

    public void setBizMsgType(String bizMsgType) {
        this.bizMsgType = bizMsgType;
    }

    public int getPushType() {
        return pushType;
    }

    public void setPushType(int pushType) {
        this.pushType = pushType;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    @Override
    public String toString() {
        // A null string field prints as the text null, e.g. "jumpUrl=null". originIntent and
        // originPushMessageBundle are not included.
        return "PushClickEntity{msgId=" + msgId + ", cId=" + cId + ", userId=" + userId + ", orgId=" + orgId
                + ", fromNotification=" + fromNotification + ", jumpUrl=" + jumpUrl + ", bizMsgType=" + bizMsgType
                + ", pushType=" + pushType + ", sendTime=" + sendTime + "}";
    }
}
