/*
 * Resolves a domain through an encrypted HTTP DNS endpoint and records telemetry for each outcome.
 * resolve tries up to three configured request URLs, sending the domain DES-encrypted in the
 * query, and stops at the first non-empty body. executeRequest makes each blocking call and turns
 * transport errors into a CallResult code. The reply is decrypted by Encryptor and split into an
 * IP and TTL that fill an HttpDnsPack, and reportResult turns each failed attempt or the final
 * success into an error type and code for the event tracker. Request URLs, key and maximum TTL are
 * read from the DnsManager singleton at each use.
 */
package app.httpdns;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import xmg.mobilebase.basekit.http.dns.DnsConfigInfo;
import xmg.mobilebase.basekit.http.dns.DnsDelegateProvider;
import xmg.mobilebase.basekit.http.dns.DnsManager;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmRequestParams;
import xmg.mobilebase.putils.NumberUtils;

import app.exp.ExpConfigManager;
import log.Logger;
import track.EventTracker;
import utils.UrlUtils2;
import httpdns.HttpDnsPack;

/**
 * httpdns请求类
 */

public class HttpDnsProvider implements DnsResolver {

    /**
     * Returns null when configuration is missing, every attempt fails, the app is in the
     * background after a failure, the remaining budget drops below 20 ms, a failure is not a
     * retryable ban case, or decryption yields nothing. A non-null result is reported once as a
     * success with its parsed TTL, or -1 when the TTL is not an integer.
     */
    @Override
    public @Nullable HttpDnsPack resolve(@NonNull String domain, int ipv6, long timeout) {
        if (DnsManager.getInstance().getConfigInfo() == null) {
            Logger.warn("HttpDnsProvider", "domain:%s, getConfigInfo null", domain);
            return null;
        }

        String requestUrl = "";
        DnsConfigInfo configInfo = DnsManager.getInstance().getConfigInfo();
        // Iterating a copy keeps the indexed list fixed even if the config's own list changes
        // while looping, for example when a URL is banned below.
        List<String> httpdnsRequestUrls = new ArrayList<>(configInfo.getHttpdnsRequestUrls());

        // 重试若有即遍历
        int count = 0;
        CallResult callResult = new CallResult();
        // 耗时从首次请求前开始累计
        long duration = SystemClock.uptimeMillis();
        String result = "";
        String headerString = "";
        long cost = 0L;
        long spent = 0L;
        // At most three attempts, fewer when fewer URLs are configured; with no URLs the loop is
        // skipped, result stays empty and null is returned.
        int retry = Math.min(httpdnsRequestUrls.size(), 3);
        for (int i = 0; i < retry; i++) {
            requestUrl = httpdnsRequestUrls.get(count++);

            String url = requestUrl + "&dn=" + Encryptor.encrypt(domain);

            Logger.infoFormat("HttpDnsProvider", "requestHttpDnsResult domain:%s", domain);
            if (1 == ipv6) {
                url = url + "&type=AAAA";
            }
            callResult = executeRequest(null, url, null, 0, false, timeout);
            // cost is measured from before the first attempt, so it is the total time of all
            // attempts so far, not just this one.
            cost = SystemClock.uptimeMillis() - duration;
            result = callResult.result;
            headerString = callResult.headerString;
            if (!TextUtils.isEmpty(result)) {
                break;
            }

            Logger.warn("HttpDnsProvider", "domain:%s, callRequest return empty. index:%d,retryCount:%d", domain, count, retry);
            // Each failed attempt is reported on its own, with decryptSucc false and the URL that
            // failed.
            reportResult(domain, ipv6, timeout, callResult, cost, false, false, -1, false,
                    requestUrl);

            if (!DnsDelegateProvider.getInstance().isForeground()) {
                Logger.info("HttpDnsProvider", "RequestDNS Failed in background, return null.");
                return null;
            }

            // Because cost is cumulative, only the time since the last deduction is subtracted.
            // With timeout 1000, a first attempt ending at cost 300 leaves 700 (spent 300), and a
            // second ending at cost 800 subtracts 500, leaving 200 as the next call's timeout. A
            // timeout of 0 or less means no budget and is never reduced.
            if (timeout > 0) {
                timeout -= cost - spent;
                spent = cost;
                if (timeout < 20) {
                    return null;
                }
            }

            // Only an IOException failure (-101) with banning enabled bans that URL and moves on
            // to the next one. An HTTP error, a missing client or any other throwable ends the
            // lookup at once.
            if (callResult.errorCode == -101 && DnsDelegateProvider.getInstance().isBanRequestUrlEnabled()) {
                configInfo.banRequestUrl(requestUrl);
            } else {
                return null;
            }
        }
        if (TextUtils.isEmpty(result)) {
            return null;
        }

        // The body is hex ciphertext. A decryption error comes back empty, which is reported as a
        // failed decrypt and returns null.
        String jsonDataStr = Encryptor.decrypt(result);
        Logger.infoFormat(
                "HttpDnsProvider", "domain:%s, Decryption jsonDataStr:%s, headerString:%s", domain, jsonDataStr,
                headerString
        );
        if (TextUtils.isEmpty(jsonDataStr)) {
            reportResult(domain, ipv6, timeout, callResult, cost, false, false, -1, false,
                    requestUrl);
            return null;
        }

        HttpDnsPack dnsPack = new HttpDnsPack();
        try {
            String[] dnsInfos = jsonDataStr.split(",");

            if (dnsInfos.length > 0) {
                String ip = dnsInfos[0];
                String ttl;
                if (dnsInfos.length == 2) {
                    ttl = dnsInfos[1];
                } else {
                    ttl = String.valueOf(DnsManager.getInstance().getConfigInfo().dns_ttl_max);
                }

                dnsPack.rawResult = jsonDataStr;
                dnsPack.domain = domain;
                dnsPack.dns = new HttpDnsPack.IpInfo();
                dnsPack.dns.ip = ip;
                dnsPack.dns.ttl = ttl;
                dnsPack.dns.priority = "0";
            }
        } catch (Exception e) {
            Logger.error("HttpDnsProvider", "domain:%s, exception e:%s", domain, e.toString());
            reportResult(domain, ipv6, timeout, callResult, cost, true, false, -1, false,
                    requestUrl);
            dnsPack = null;
        }

        if (dnsPack != null) {
            int ttl = -1;
            if (dnsPack.dns != null) {
                ttl = NumberUtils.parseInt(dnsPack.dns.ttl, -1);
            }

            reportResult(domain, ipv6, timeout, callResult, cost, true, true, ttl, false,
                    requestUrl);
        }
        Logger.infoFormat("HttpDnsProvider", "domain:%s, dnsPack:%s", domain, dnsPack);
        return dnsPack;
    }

    /**
     * 执行http请求
     * @param tag   请求标识
     * @param url   httpdns url
     * @param header 补充header
     * @param priority 优先级
     * @param timeout 访问超时
     */
    @NonNull
    private CallResult executeRequest(Object tag, String url, HashMap<String, String> header
            , int priority, boolean requestForFileDownload, long timeout) {
        // errorCode tells the outcome. It is 0 when a response arrived, and then status, body and
        // headers are filled in even for non-200 replies. It is -1 when DnsManager has no client,
        // -101 on an IOException such as a connect or call timeout, and -201 on any other
        // throwable.
        CallResult result = new CallResult();

        try {
            if (header == null) {
                header = new HashMap<>();
            }

            // httpdns请求不走quickcall
            result.useQuickcall = false;
            Request request = new Request.Builder().tag(tag).url(url)
                    .headers(Headers.of(header)).priority(priority).build();

            if (DnsManager.getInstance().getClient() == null) {
                Logger.error("HttpDnsProvider", "getClient() null, url:%s", url);
                result.errorCode = -1;
                return result;
            }

            OkHttpClient httpClient = DnsManager.getInstance().getClient();

            // A positive timeout builds a derived client whose callTimeout bounds the whole call
            // and leaves the shared client unchanged. Zero or less uses the shared client's own
            // settings.
            if (timeout > 0) {
                httpClient = httpClient.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS)
                        .build();
            }
            Response response = httpClient.newCall(request).execute();

            // A missing body is stored as an empty string, which resolve counts as a failed
            // attempt.
            result.result = response.body() == null ? "" : response.body().string();
            result.httpStatusCode = response.code();
            if ((response.headers() != null)) {
                result.headerString = response.headers().toString();
            }

        } catch (IOException e) {
            Logger.error("HttpDnsProvider", "url:%s, e:%s ", url, e.toString());
            result.errorCode = -101;
            result.errorMsg = e.toString();
        } catch (Throwable e) {
            Logger.error("HttpDnsProvider", "url:%s, e:%s", url, e.toString());
            result.errorCode = -201;
            result.errorMsg = e.toString();
        }
        return result;
    }

    /**
     * Sends one record per call, as both a custom event and a request event, unless the experiment
     * flag, which defaults to on, turns reporting off. The net log entry is written before that
     * check, so it is recorded either way. Any exception here is logged and swallowed, so
     * reporting cannot change the lookup's result.
     */
    private void reportResult(@NonNull final String domain, int ipv6, long timeout,
                              @NonNull final CallResult result, long cost, boolean decryptSucc, boolean structSucc,
                              int ttl, boolean report224, @NonNull final String requestUrl
    ) {
        String parseUrl = requestUrl;
        try {
            DnsDelegateProvider.getInstance().recordNetLog("JAVA/" + domain, report224);
            Logger.verbose("HttpDnsProvider", "netlog JAVA httpdns domains:%s, isBatch:%b", domain, report224);

            boolean reportEnable = ExpConfigManager.getExpProvider().isFlowControl("ab_httpdns_report_enable_5770", true);
            Logger.verbose(
                    "HttpDnsProvider",
                    "report domains:%s, ipType:%d, timeout:%d, cost:%d, decryptSucc:%s, parseSucc:%s, ttl:%d, reportEnable:%s, callResult:%s",
                    domain, ipv6, timeout, cost, decryptSucc, structSucc, ttl, reportEnable, result
            );

            if (!reportEnable) {
                Logger.infoFormat(
                        "HttpDnsProvider", "reportEnable false, domains:%s, decryptSucc:%s, parseSucc:%s, callResult:%s",
                        domain, decryptSucc, structSucc, result
                );
                return;
            }

            String splitDomain = domain;
            // For a comma-joined batch only the first domain goes into the host tag, while
            // f_reqhost keeps the full string.
            if (!TextUtils.isEmpty(domain) && domain.contains(",")) {
                //如果是批量请求，只上报第一个
                String[] splitArray = splitDomain.split(",");
                if (splitArray != null && splitArray.length > 0) {
                    splitDomain = splitArray[0];
                } else {
                    Logger.error("HttpDnsProvider", "split domains error, domains:%s", domain);
                    splitDomain = null;
                }
            }
            String errtype = "ok";
            // A non-zero transport errorCode wins and is reported as "other". Otherwise the HTTP
            // status is used: non-200 gives "http" (a 503 reports 503), and a 200 with failed
            // decryption or parsing becomes -202 or -203 as "other". Only a 200 that decrypted and
            // parsed stays "ok" with code 200.
            int errCode = result.errorCode;
            if (errCode == 0) {
                errCode = result.httpStatusCode;
                if (errCode != 200) {
                    errtype = "http";
                } else if (!decryptSucc) {
                    errCode = -202;
                    errtype = "other";
                } else if (!structSucc) {
                    errCode = -203;
                    errtype = "other";
                }
            } else {
                errtype = "other";
            }
            String host = null;
            // The host tag comes from the request URL. The reported URL keeps only the part before
            // '?', which leaves out the query carrying the encrypted domain. Without config, or if
            // parsing throws, the URL is reported as null.
            if (DnsManager.getInstance().getConfigInfo() != null) {
                try {
                    host = UrlUtils2.parseHost(requestUrl);
                    //只上报url问号前面部分
                    int idx = parseUrl.indexOf("?");
                    if (idx >= 0) {
                        parseUrl = parseUrl.substring(0, idx);
                    }
                } catch (Exception e) {
                    Logger.error("HttpDnsProvider", "parse url e:%s", e.toString());
                    parseUrl = null;
                }
            } else {
                parseUrl = null;
            }

            HashMap<String, String> tags = new HashMap<>();
            tags.put("t_errtype", errtype);
            // Appending an empty string turns a null host or domain into the text "null" instead
            // of storing a null.
            tags.put("t_host", splitDomain + "");
            tags.put("t_vip", host + "");
            tags.put("t_provider", "wrapper");

            HashMap<String, String> fields = new HashMap<>();
            fields.put("f_url", parseUrl + "");
            fields.put("f_code", errCode + "");
            fields.put("f_ipv6", ipv6 == 1 ? "true" : "false");
            fields.put("f_reqhost", domain);
            fields.put("af_use_quickcall", result.useQuickcall + "");

            HashMap<String, Long> values = new HashMap<>();
            long dataLen;
            // Received size is the character length of the raw body, or 0 when the body is empty.
            if (TextUtils.isEmpty(result.result)) {
                dataLen = 0;
            } else {
                dataLen = result.result.length();
            }
            values.put("tv_ttl", (long) ttl);
            values.put("tv_total", cost);
            values.put("tv_sendSize", 0L);
            values.put("tv_recvsize", dataLen);
            values.put("tv_proc_alive_duration", DnsDelegateProvider.getInstance().getProcessAliveDuration());

            PmmParams extPmmParams = new PmmParams.PmmParamsBuilder().setGroupId(10917L).setTags(tags)
                    .setFields(fields)
                    .setValues(values)
                    .build();
            EventTracker.getInstance().trackCustom(extPmmParams);

            PmmRequestParams params = new PmmRequestParams.PmmRequestParamsBuilder()
                    .setUrl(parseUrl)
                    .setCode(errCode)
                    .setRequestType(1)
                    .setTotalCost(cost)
                    .setSendSize(0L)
                    .setReceiveSize(dataLen)
                    .setMethod("GET")
                    .setQuickCall(false)
                    .build();
            EventTracker.getInstance().trackRequest(params);
        } catch (Exception e) {
            Logger.error("HttpDnsProvider", "report e:%s", e.toString());
        }
    }

    /**
     * Outcome of one HTTP call. errorCode 0 means a response was received, httpStatusCode stays 0
     * until then, and the strings start empty so callers can test them without null checks.
     */
    private static final class CallResult {

        int errorCode = 0;
        String errorMsg = "";
        int httpStatusCode = 0;
        String result = "";
        String headerString = "";
        boolean useQuickcall = false;

        public CallResult() {

        }

        @Override
        public String toString() {
            return "HttpDnsCallResult{" +
                    "errorCode=" + errorCode +
                    ", errorMsg='" + errorMsg + '\'' +
                    ", httpStatusCode=" + httpStatusCode +
                    ", result='" + result + '\'' +
                    ", headerString='" + headerString + '\'' +
                    ", useQuickcall=" + useQuickcall +
                    '}';
        }
    }

    /**
     * Uses DES in ECB mode with PKCS5 padding, keyed by the UTF-8 bytes of the configured key, and
     * carries ciphertext as hex text. Without config or key, both directions return the message
     * unchanged. Any cipher error returns an empty string.
     */
    static class Encryptor {

        public static String decrypt(String message) {
            if (DnsManager.getInstance().getConfigInfo() == null) {
                return message;
            }
            DnsConfigInfo configInfo = DnsManager.getInstance().getConfigInfo();
            if (TextUtils.isEmpty(configInfo.encryKey)) {
                return message;
            }

            try {
                SecretKeySpec key = new SecretKeySpec(configInfo.encryKey.getBytes("utf-8"), "DES");
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);

                // The hex text is turned back into bytes, and the plaintext is decoded with the
                // platform default charset.
                byte[] buf = cipher.doFinal(fromHex(message));
                return new String(buf);
            } catch (Throwable e) {
                Logger.debug("HttpDnsProvider", Log.getStackTraceString(e));
            }
            return "";
        }

        public static String encrypt(String message) {
            if (DnsManager.getInstance().getConfigInfo() == null) {
                return message;
            }

            DnsConfigInfo configInfo = DnsManager.getInstance().getConfigInfo();
            if (TextUtils.isEmpty(configInfo.encryKey)) {
                return message;
            }

            try {
                SecretKeySpec key = new SecretKeySpec(configInfo.encryKey.getBytes("utf-8"), "DES");
                Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                byte[] b = cipher.doFinal(message.getBytes("utf-8"));
                // The message's UTF-8 bytes are encrypted and returned as lowercase hex.
                return toHex(b);
            } catch (Throwable e) {
                Logger.debug("HttpDnsProvider", Log.getStackTraceString(e));
            }
            return "";
        }

        /**
         * 字节数组转十六进制字符串
         */
        public static String toHex(byte[] b) {
            StringBuilder sb = new StringBuilder("");
            if (b != null && b.length > 0) {
                for (byte aB : b) {
                    // Masking with 0xff makes the byte unsigned, and a leading zero keeps every
                    // byte at two characters: -1 becomes "ff" and 10 becomes "0a". A null or empty
                    // array yields null.
                    String s = Integer.toHexString(aB & 0xff);
                    if (s.length() < 2) {
                        sb.append(0);
                    }
                    sb.append(s);
                }
                return sb.toString();
            }
            return null;
        }

        /**
         * 十六进制字符串转字节数组
         */
        public static byte[] fromHex(String hex) {
            if (hex == null || hex.equals("")) {
                return null;
            }

            // Upper-casing lets the lowercase hex that toHex produces match the uppercase digit
            // table in hexValue.
            hex = hex.toUpperCase();

            int len = hex.length() / 2;

            char[] hexChars = hex.toCharArray();

            byte[] d = new byte[len];
            for (int i = 0; i < d.length; i++) {
                int pos = i * 2;
                // Each character pair forms one byte, high digit first, so "0aff" gives {10, -1}.
                d[i] = (byte)(hexValue(hexChars[pos]) << 4 | hexValue(hexChars[pos + 1]));
            }
            return d;
        }

        private static byte hexValue(char c) {
            final String hexDigit = "0123456789ABCDEF";
            return (byte)hexDigit.indexOf(c);
        }

    }


}
