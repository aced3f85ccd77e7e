/*
 * Builds a PushClickEntity from a notification click, either from extras on an Intent or from a
 * Bundle whose "content" string holds JSON. Both paths return null unless the click is flagged as
 * coming from a notification. Both fill the same fields and fall back to -1 for push type and 0
 * for send time; the JSON path also keeps the original bundle on the entity.
 */
package com.melvetor.bg.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.melvetor.bg.base.util.IntentUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.push_interface.model.PushClickEntity;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.convert.BoolIntParser;

class PushClickParser {
  /**
   * The flag is read as a string extra and parsed by BoolIntParser with a default of false, so a
   * missing or unparsable flag returns null before any other extra is read.
   */
  public static PushClickEntity intentToClickEntity(Intent intent) {
    boolean fromNotification = BoolIntParser.parseBoolean(
        IntentUtils.getString(intent, "fromNotification"), false);
    if(!fromNotification) {
      return null;
    }

    PushClickEntity pushClickEntity = new PushClickEntity();
    pushClickEntity.setOriginIntent(intent);
    pushClickEntity.setMsgId(IntentUtils.getString(intent, "msgId") );
    pushClickEntity.setcId(IntentUtils.getString(intent, "cid"));
    pushClickEntity.setUserId(IntentUtils.getString(intent, "userId"));
    pushClickEntity.setOrgId(IntentUtils.getString(intent, "orgId"));
    pushClickEntity.setFromNotification(fromNotification);
    pushClickEntity.setJumpUrl(IntentUtils.getString(intent, "url"));
    pushClickEntity.setBizMsgType(IntentUtils.getString(intent, "bizMsgType"));
    // pushType and sendTime are read as Serializable rather than as strings, so either a number or
    // text can be passed to BoolIntParser, with -1 and 0L as fallbacks.
    Serializable pushTypeS = IntentUtils.getSerializable(intent, "pushType");
    Log.debug("PushApiImpl", "intentToClickEntity pushType=" + pushTypeS);
    pushClickEntity.setPushType(BoolIntParser.parseInt(pushTypeS, -1));
    pushClickEntity.setSendTime(BoolIntParser.parseLong(IntentUtils.getSerializable(intent, "sendTime"),0L));
    return pushClickEntity;
  }


  /**
   * bundle must be non-null, and an empty bundle returns null; fromNotification is read only when
   * "extra" is a Map, so any other type leaves it false and the method returns null.
   */
  public static PushClickEntity miBundleToClickEntity(Bundle bundle, Intent intent) {
    if(bundle.isEmpty()) {
      return null;
    }
    String content = bundle.getString("content");
    Object miExtraObj = bundle.get("extra");
    boolean fromNotification = false;
    if(miExtraObj instanceof Map<?,?>) {
      Object fromNotificationObj = ((Map<?, ?>) miExtraObj).get("fromNotification");
      fromNotification = BoolIntParser.parseBoolean(fromNotificationObj, false);
    }

    // json stays null when content is empty or is not valid JSON; the exception is logged and
    // swallowed, so a bad payload yields null instead of throwing.
    JSONObject json = null;
    try {
      if(!TextUtils.isEmpty(content)) {
        json = new JSONObject(content);
      }
    } catch (JSONException ignored) {
      Log.info("PushApiImpl","miBundleToClickEntity jsonException");
    }

    if(fromNotification && json != null) {
      PushClickEntity pushClickEntity = new PushClickEntity();
      pushClickEntity.setOriginIntent(intent);
      pushClickEntity.setOriginPushMessageBundle(bundle);
      pushClickEntity.setFromNotification(fromNotification);
      // org.json's optString gives an empty string for a missing key, and optInt and optLong give
      // the stated defaults, so a partial payload still produces an entity.
      pushClickEntity.setMsgId(json.optString("msgId"));
      pushClickEntity.setcId(json.optString("cid"));
      pushClickEntity.setUserId(json.optString("userId"));
      pushClickEntity.setOrgId(json.optString("orgId"));
      pushClickEntity.setJumpUrl(json.optString("url"));
      pushClickEntity.setBizMsgType(json.optString("bizMsgType"));
      pushClickEntity.setPushType(json.optInt("pushType", -1));
      pushClickEntity.setSendTime(json.optLong("sendTime", 0L));
      return pushClickEntity;
    }

    return null;
  }
}
