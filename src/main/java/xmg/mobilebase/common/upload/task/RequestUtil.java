package xmg.mobilebase.common.upload.task;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.upload3.BaseUploadReq;
import app.upload3.ByteArrayUploadReq;
import app.upload4.UploadConfig;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.provider.GalerieExtension;
import xmg.mobilebase.common.upload.provider.GalerieInnerImpl;
import xmg.mobilebase.putils.Md5Utils;

/**
 * Request pieces shared by the upload steps: common query params, the anti-token, the user agent,
 * the business and checksum fields, and the scaling of body progress to file progress.
 */
public class RequestUtil {

    @NonNull
    private static GalerieInnerImpl inner() {
        return GalerieService.getInstance().getGalerieInnerImpl();
    }

    /**
     * Adds app_id, app_version, channel and user_id to the url's query, each only when set and not
     * already in the url.
     */
    @NonNull
    public static String appendCommonParams(@NonNull String url, @NonNull BaseUploadReq req) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        GalerieInnerImpl inner = inner();
        appendIfAbsent(uri, builder, "app_id", req.getAppId());
        appendIfAbsent(uri, builder, "app_version", inner.getAppVersion());
        appendIfAbsent(uri, builder, "channel", inner.getChannel());
        appendIfAbsent(uri, builder, "user_id", inner.getUserId());
        return builder.build().toString();
    }

    private static void appendIfAbsent(@NonNull Uri uri, @NonNull Uri.Builder builder, @NonNull String key, @Nullable String value) {
        if (!TextUtils.isEmpty(value) && uri.getQueryParameter(key) == null) {
            builder.appendQueryParameter(key, value);
        }
    }

    @NonNull
    public static String buildUrl(@NonNull String url, @NonNull BaseUploadReq req) {
        return appendCommonParams(url, req);
    }

    @NonNull
    public static String buildRequestUrl(@NonNull String url, @NonNull BaseUploadReq req) {
        return appendCommonParams(url, req);
    }

    /**
     * The anti-token of the final url, from the app's extension, when the request asks for one or
     * when its path or bucket tag is listed in UploadConfig; else null.
     */
    @Nullable
    public static String getAntiToken(@NonNull BaseUploadReq req, @NonNull String url) {
        if (!needAntiToken(req, url)) {
            return null;
        }
        GalerieExtension extension = inner().getExtension();
        return extension != null ? extension.getAntiToken(url) : null;
    }

    @Nullable
    public static String buildAntiToken(@NonNull BaseUploadReq req, @NonNull String url) {
        return getAntiToken(req, url);
    }

    private static boolean needAntiToken(@NonNull BaseUploadReq req, @NonNull String url) {
        if (req.isEnableAntiToken()) {
            return true;
        }
        String path = Uri.parse(url).getPath();
        List<String> paths = listOf(UploadConfig.getInstance().getAntiTokenPathMap(), "enable_anti_token_path");
        if (path != null && paths != null) {
            for (String p : paths) {
                if (!TextUtils.isEmpty(p) && path.endsWith(p)) {
                    return true;
                }
            }
        }
        List<String> tags = listOf(UploadConfig.getInstance().getAntiTokenTagMap(), "enable_anti_token_tag");
        return tags != null && !TextUtils.isEmpty(req.getBucketTag()) && tags.contains(req.getBucketTag());
    }

    @Nullable
    private static List<String> listOf(@Nullable Map<String, List<String>> map, @NonNull String key) {
        return map == null ? null : map.get(key);
    }

    @NonNull
    public static String getUserAgent() {
        String userAgent = inner().getUserAgent();
        return userAgent == null ? "" : userAgent;
    }

    /**
     * Bytes of the request body sent, scaled to the file's size (the body also holds the form
     * fields). For example 500 of a 1000-byte body for an 800-byte file gives 400.
     */
    public static long scaleProgress(long progress, long total, long size) {
        if (total <= 0) {
            return 0;
        }
        long scaled = size > 0 ? (long) ((double) progress / total * size) : progress;
        return size > 0 ? Math.min(scaled, size) : scaled;
    }

    public static long calcProgress(long progress, long total, long size) {
        return scaleProgress(progress, total, size);
    }

    public static long calculateProgress(long progress, long total, long size) {
        return scaleProgress(progress, total, size);
    }

    /**
     * The media type field of the request, when it names one.
     */
    @Nullable
    public static Pair<String, String> getBizParam(@NonNull BaseUploadReq req, @NonNull UploadFileConstant.UploadTaskType type) {
        String mediaType = req.getMediaType();
        if (TextUtils.isEmpty(mediaType)) {
            return null;
        }
        return new Pair<>("media_type", mediaType);
    }

    /**
     * The md5 checksum field of the uploaded bytes or file, for a request with verify on.
     */
    @Nullable
    public static Pair<String, String> getCheckSum(@NonNull BaseUploadReq req, @NonNull UploadFileConstant.UploadTaskType type) {
        if (!req.isEnableVerify()) {
            return null;
        }
        String md5 = null;
        if (req instanceof ByteArrayUploadReq && ((ByteArrayUploadReq) req).getPayload() != null
                && ((ByteArrayUploadReq) req).getPayload().length > 0) {
            md5 = Md5Utils.md5Bytes(((ByteArrayUploadReq) req).getPayload());
        } else if (!TextUtils.isEmpty(req.getFilePath())) {
            md5 = Md5Utils.getFileMd5(new File(req.getFilePath()));
        }
        return TextUtils.isEmpty(md5) ? null : new Pair<>("checksum", md5);
    }
}
