/*
 * Turns a logged HTTP call into a network-error report when its path passes NetworkCompat's
 * filter. A 2xx call is reported only if its body parses as a JSON object that is not a success.
 * For other statuses it reports the transport error, else the body's error fields, else the raw
 * body. The message is cut to 200 characters before CmtvReportUtils receives the HTTP status and
 * the body error code.
 */
package com.melvetor.bg.mbasic.common.network;

import android.text.TextUtils;

import xmg.mobilebase.putils.JsonUtils;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;

import app.netmonitor.HttpCallLog;

import app.network9.UrlUtils2;

public class NetworkErrorReporter {

    public static void report(HttpCallLog httpCallLog, int errorCode) {
        String call = httpCallLog.getUrlString();
        if (TextUtils.isEmpty(call)) return;
        String urlPath = UrlUtils2.getPath(call);
        if (!NetworkCompat.shouldReportError(urlPath)) {
            Log.debug("NetworkReporter", "reportNetworkError ignore with config urlPath=%s", urlPath);
            return;
        }

        // These defaults stand when no code or message can be read; for example, a transport
        // failure reports errCode -1 with the exception's text.
        int errCode = -1;
        String errMsg = "-1";
        final String bodyString = httpCallLog.getResponse().getBody();
        // errorCode is treated as the HTTP status here, and a 200 can still carry a business
        // failure in its body.
        if (errorCode >= 200 && errorCode < 300) {
            if (bodyString == null || bodyString.startsWith("[")) {
                Log.info("NetworkReporter", "reportNetworkError ignore nullBody || array urlPath=%s", urlPath);
                return;
            }
            CommonNetworkResp resp = JsonUtils.fromJson(bodyString, CommonNetworkResp.class);
            if (resp == null) {
                Log.error("NetworkReporter", "reportNetworkError fromJson null, urlPath=%s bodyString=%s", urlPath, bodyString);
                return;
            }
            if (resp.isSuccess()) {
                Log.debug("NetworkReporter", "reportNetworkError ignore success urlPath=%s", urlPath);
                return;
            }
            errCode = resp.errorCode != null ? resp.errorCode : -1;
            errMsg = resp.errorMsg != null ? resp.errorMsg : "nullErrorMsg";
        } else {
            if (httpCallLog.getError() != null) {
                errMsg = httpCallLog.getError().toString();
            } else {
                CommonNetworkResp resp = null;
                if (bodyString != null && bodyString.startsWith("{")) {
                    resp = JsonUtils.fromJson(bodyString, CommonNetworkResp.class);
                }
                // bodyString为空或不是json内容时不解析，直接上报原始body
                if (resp == null) {
                    Log.debug("NetworkReporter", "reportNetworkError bodyString is not json,url=%s, bodyString=%s", urlPath, bodyString);
                    // For example, status 502 with body "Bad Gateway" yields errCode -1 and errMsg
                    // "Bad Gateway", and a null body yields a null message.
                    errMsg = bodyString;
                } else {
                    errCode = resp.errorCode != null ? resp.errorCode : -1;
                    errMsg = resp.errorMsg != null ? resp.errorMsg : "nullErrorMsg";
                }
            }
        }

        // Caps the message at 200 characters; a null message passes through unchanged.
        if (errMsg != null && errMsg.length() > 200) {
            errMsg = errMsg.substring(0, 200);
        }

        // Sends both the HTTP status and the body error code, which is -1 when unknown. A response
        // carrying the server's trace id counts as from the main URL.
        CmtvReportUtils.reportNetworkError(urlPath, errorCode, errCode, errMsg, !TextUtils.isEmpty(httpCallLog.getResponse().getTraceId()), "union");
    }

}
