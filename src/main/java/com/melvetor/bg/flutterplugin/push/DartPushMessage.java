/*
 * Carries the four fields of a TitanPushMessage (biz type, sub-type, id and body) in a
 * Serializable object. toMap flattens them into a String-keyed map using the field names as keys,
 * with int and String values that the standard Flutter channel codec can send.
 */
package com.melvetor.bg.flutterplugin.push;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;

public class DartPushMessage implements Serializable {
  public int bizType;
  public int subBizType;
  public String msgId;
  public String msgBody;

  public DartPushMessage(@NonNull TitanPushMessage titanPushMessage) {
    this(
        titanPushMessage.bizType,
        titanPushMessage.subBizType,
        titanPushMessage.msgId,
        titanPushMessage.msgBody
    );
  }

  public DartPushMessage(int bizType, int subBizType, String msgId, String msgBody) {
    this.bizType = bizType;
    this.subBizType = subBizType;
    this.msgId = msgId;
    this.msgBody = msgBody;
  }

  /**
   * Leaves both ints at 0 and both strings null; toMap and toString pass these through unchanged.
   */
  public DartPushMessage() {

  }

  public Map<String, Object> toMap() {
    Map<String, Object> map = new HashMap<>();
    map.put("bizType", bizType);
    map.put("subBizType", subBizType);
    map.put("msgId", msgId);
    map.put("msgBody", msgBody);
    return map;
  }

  @Override
  public String toString() {
    return "DartPushMessage{" +
        "bizType=" + bizType +
        ", subBizType=" + subBizType +
        ", msgId='" + msgId + '\'' +
        ", msgBody='" + msgBody + '\'' +
        '}';
  }
}
