/*
 * Thin helpers for Marmot reports: build a common-params map, start a builder preset with result
 * code 11000 and an error type, or send in one step.
 */
package com.melvetor.bg.helper.report;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.report.ReportBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * 专用于Marmot上报的帮助类
 */
public class ReportMarmotHelper {

    /**
     * Marmot2上报的通用参数
     * @return 公共参数的Map
     */
    @NonNull
    public static Map<String, String> createCommonParamsMap() {
        // Returns a new map each call, so callers may add to it freely.
        Map<String, String> extraMap = new HashMap<>();
        CommonReportParams.fillCommonParams(extraMap);
        return extraMap;
    }

    /**
     * 对Marmot一些公共的默认的字段填充
     * @param errorType 上报指定的 errorType
     * @return 填充了默认字段的上报构建器
     */
    public static ReportBuilder newMarmot2(String errorType) {
        return ModuleApi.get(ReportApi.class)
                .newMarmot()
                .withResultCode(11000)
                .withErrorType(errorType);
    }

    /**
     * Marmot2的通用上报
     * @param errorType 上报指定的 errorType
     * @param extraMap 需要额外的一些透传
     */
    public static boolean reportMarmot(String errorType, Map<String, String> extraMap) {
        // A null or empty errorType sends nothing and returns false. Otherwise send() is called
        // and true is returned.
        if (TextUtils.isEmpty(errorType)) {
            return false;
        }
        newMarmot2(errorType)
                .withExtras(extraMap)
                .send();
        return true;
    }

}
