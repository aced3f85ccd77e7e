/*
 * Collects optional error and request fields through a chained builder and, on send, flattens them
 * into one string map that is reported through PMMReporter as the extras of a custom record keyed
 * by the provider's session id. The factory holds a ReportProvider and an initialization flag, and
 * each builder from createBuilder reads both from the enclosing instance at send time. Numeric
 * fields use -1 and string fields use null or empty to mean unset, and unset fields are left out
 * of the map. Nothing is sent when the factory was created with initialized false.
 */
package com.melvetor.bg.mbasic.report;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.pmm.PMMReporter;

@Deprecated
public class MarmotBuilderFactory {
    private ReportProvider provider;
    /**
     * Fixed at construction, so a builder from a factory built with false never sends, even if
     * reporting becomes ready later.
     */
    private boolean initialized;

    public MarmotBuilderFactory(ReportProvider provider, boolean initialized) {
        this.provider = provider;
        this.initialized = initialized;
    }

    @Deprecated
    public ReportBuilder createBuilder() {
        return new MarmotReportBuilder();
    }

    private class MarmotReportBuilder implements ReportBuilder {
        /**
         * -1 marks the three int codes as unset, so a caller who sets one of them to -1 gets the
         * same result as not setting it.
         */
        private int httpCode = -1;
        private int errorCode = -1;
        private String errorType;
        private String url;
        private int resultCode = -1;
        private String errorMsg;
        private String pageUrl;
        private String pageName;
        /**
         * Either the caller's own map from withExtras, used as is, or one created lazily by
         * putExtra or send; send may write versionCode into it and passes it to
         * provider.appendExtras.
         */
        private Map<String, String> extras;
        private String pageSn;

        /**
         * Everything, including the standard keys built in send, goes into the extras of the
         * PmmParams record rather than its tags.
         */
        private void reportMap(Map<String, String> tagsMap) {
            PmmParams.PmmParamsBuilder builder = new PmmParams.PmmParamsBuilder()
                    .setCustomId(provider.getSessionId()).setExtras(tagsMap);
            PMMReporter.getInstance().report(builder.build());
        }

        @Deprecated
        @Override
        public void send() {
            if (!initialized) {
                return;
            }
            Map<String, String> tagsMap = new HashMap<>();
            if (httpCode != -1) {
                tagsMap.put("http_code", String.valueOf(httpCode));
            }
            if (errorCode != -1) {
                tagsMap.put("error_code", String.valueOf(errorCode));
            }
            if (resultCode != -1) {
                tagsMap.put("result_code", String.valueOf(resultCode));
            }
            if (!TextUtils.isEmpty(errorType)) {
                tagsMap.put("error_type", errorType);
            }
            if (!TextUtils.isEmpty(provider.getServerIp())) {
                tagsMap.put("server_ip", provider.getServerIp());
            }
            if (!TextUtils.isEmpty(provider.getDnsIp())) {
                tagsMap.put("dns_ip", provider.getDnsIp());
            }
            if (!TextUtils.isEmpty(pageUrl)) {
                tagsMap.put("page_url", pageUrl);
            }
            if (!TextUtils.isEmpty(url)) {
                tagsMap.put("url", url);
            }
            if (!TextUtils.isEmpty(pageSn)) {
                tagsMap.put("page_sn", pageSn);
            }
            if (!TextUtils.isEmpty(pageName)) {
                tagsMap.put("page_name", pageName);
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                tagsMap.put("error_msg", errorMsg);
            }
            if (extras == null) {
                extras = new HashMap<>();
            }
            // versionCode is written into the extras map, so a versionCode set there by the caller
            // is replaced; nothing is written when the provider returns 0.
            if (provider.getVersionCode2() != 0) {
                extras.put("versionCode", String.valueOf(provider.getVersionCode2()));
            }
            provider.appendExtras(extras);
            // Extras are merged after the standard keys, so an extra with a key such as url
            // replaces the url entry set above.
            tagsMap.putAll(extras);
            reportMap(tagsMap);
        }

        @Override
        public ReportBuilder withUrl(String url) {
            this.url = url;
            return this;
        }

        @Override
        public ReportBuilder withHttpCode(int httpCode) {
            this.httpCode = httpCode;
            return this;
        }

        @Override
        public ReportBuilder withErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        @Override
        public ReportBuilder withResultCode(int resultCode) {
            this.resultCode = resultCode;
            return this;
        }

        @Override
        public ReportBuilder withExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Calling withExtras after putExtra replaces the map and drops the earlier puts, while
         * putExtra after withExtras adds into the caller's map.
         */
        @Override
        public ReportBuilder putExtra(String key, String value) {
            if (extras == null) {
                extras = new HashMap<>();
            }
            extras.put(key, value);
            return this;
        }

        @Override
        public ReportBuilder withPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        @Override
        public ReportBuilder withErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        @Override
        public ReportBuilder withPageUrl(String pageUrl) {
            this.pageUrl = pageUrl;
            return this;
        }

        @Override
        public ReportBuilder withErrorType(String errorType) {
            this.errorType = errorType;
            return this;
        }
    }
}
