/*
 * Attaches an experiment tag to outgoing PMM reports. register installs an EXP interceptor on the
 * PMMReporter singleton, and its callback unpacks each report's params into arguments for
 * appendAbTag. That method asks RemoteConfig to build the tag and then writes it into one of the
 * report's own maps in place.
 */
package app.remoteconfig2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import pmm.PmmParamsCallback;
import log.Logger;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.pmm.interceptor.PMMInterceptorType;
import xmg.mobilebase.putils.NumberUtils;

import java.util.List;
import java.util.Map;

public class ExpFunctionAdapter {

    public static void register() {
        Logger.i("RemoteConfig.ExpFunctionAdapter", "register pmm report listener");

        PMMReporter.getInstance().registerInterceptor(PMMInterceptorType.EXP, new PmmParamsCallback() {

            @Override
            public void onParams(@NonNull PmmParams params) {
                // The parameter is annotated @NonNull, yet a null still returns here without
                // tagging anything.
                if (params == null) {
                    return;
                }

                // The report time arrives as a string and is converted with
                // NumberUtils.parseLongOrZero before being passed to buildPmmReport.
                long time = NumberUtils.parseLongOrZero(params.getTimeString());
                appendAbTag(true, params.getReportType(), time,
                        params.getStringMap(), params.getErrorMap(), params.getLongListMap(), params.getFloatListMap());
            }
        });
    }

    /**
     * register passes true for isOpenAB. A null or empty tag leaves both maps untouched. Otherwise
     * the tag goes to errorMap for CUSTOM_ERROR_REPORT and to customParamMap for any other type,
     * including a null reportType, since CUSTOM_ERROR_REPORT.equals(null) is false.
     */
    private static void appendAbTag(boolean isOpenAB, @Nullable PMMReportType reportType, long time, @Nullable Map<String, String> customParamMap, @Nullable Map<String, String> errorMap, @Nullable Map<String, List<Long>> customLongListParamMap, @Nullable Map<String, List<Float>> customFloatListParamMap) {
        String expTag = RemoteConfig.getInstance().buildPmmReport(isOpenAB, reportType, time, customParamMap, errorMap, customLongListParamMap, customFloatListParamMap);

        if (TextUtils.isEmpty(expTag)) {
            return;
        }

        if (customParamMap != null && !PMMReportType.CUSTOM_ERROR_REPORT.equals(reportType)) {
            customParamMap.put("ab_tag", expTag);
        }

        if (errorMap != null && PMMReportType.CUSTOM_ERROR_REPORT.equals(reportType)) {
            errorMap.put("ab_tag", expTag);
        }
    }
}
