/*
 * Builds a debug ApiInfo record for a GET request that produced no body, from its URL, an optional
 * exception and the request start time. Any failure while building the record is logged and yields
 * null instead of propagating to the caller.
 */
package com.melvetor.bg.utils;

import android.net.Uri;

import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.debug.request.ApiInfo;
import com.melvetor.bg.mbasic.logger.Log;

public class HttpRecordUtils {

    private static String TAG = "HttpUtils";

    public static ApiInfo buildRecordApiInfo(String url, Exception e, long startTime) {
        try {
            Uri uri = Uri.parse(url);
            ApiInfo apiInfo = new ApiInfo();
            apiInfo.setHost(uri.getHost());
            String path = uri.getPath();
            if (StringUtil.isNotEmpty(uri.getQuery())) {
                path = path + "?" + uri.getQuery();
            }
            apiInfo.setPath(path);
            apiInfo.setType(0);
            apiInfo.setMethod("GET");
            apiInfo.setCode(NetStatusUtil.getErrorCode(e));
            // Elapsed milliseconds up to now, so startTime must be a System.currentTimeMillis()
            // value taken when the request began.
            apiInfo.setDuration(System.currentTimeMillis() - startTime);
            apiInfo.setStartTime(startTime);
            apiInfo.setRequest("");
            StringBuilder sb = new StringBuilder("empty body");
            sb.append(",{");
            sb.append("httpCode=");
            sb.append(NetStatusUtil.getErrorCode(e));
            // With no exception, the response text holds only the body marker and the error code.
            if (e != null) {
                sb.append(",");
                sb.append("\nexception_name=");
                sb.append(e.getClass().getName());
                sb.append(",");
                sb.append("\nexception_message=");
                sb.append(e.getMessage());
            }
            sb.append("}");
            String response = sb.toString();
            apiInfo.setResponse(response);
            return apiInfo;
        } catch (Throwable e1) {
            Log.e(TAG, "buildRecordApiInfo,url = " + url, e1);
            return null;
        }
    }

}
