/*
 * Turns an upload request into the full URLs of the upload endpoints. Upload, init, part, complete
 * and quick-upload URLs take their host from resolveHost. Signature, endpoint and app-signature
 * URLs take theirs from getDefaultHost. replaceHost can swap a host for an IP before a URL is
 * built. Every URL builder passes its host through withScheme and appends a fixed path. The class
 * holds no state; the only outside input is the HostProvider, read from the GalerieService
 * singleton on each call.
 */
package xmg.mobilebase.common.upload.task;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.upload3.ApplicationHostEntity;
import app.upload3.BaseUploadReq;
import xmg.mobilebase.common.upload.constants.UploadFileConstant;
import xmg.mobilebase.common.upload.provider.HostProvider;

/**
 * Builds the Galerie upload URLs. A host comes from the request (its upload host, then the host
 * entity the service stamped on it) or from the app's HostProvider; a host may carry its scheme,
 * else https is used. The replace map (galerie_upload.replace_ip: {"host": ["ip", ..]}) gives the
 * IP host a retry may go to. Paths: whole uploads and signatures as in the anti-token path list of
 * UploadConfig, multipart steps under the large-file path.
 */
public class UploadUrlUtils {
    /**
     * Image uploads go to the store_image path; every other task type goes to general_file, as
     * uploadPath decides.
     */
    private static final String PATH_STORE_IMAGE = "/v4/store_image";
    private static final String PATH_GENERAL_FILE = "/v2/general_file";
    private static final String PATH_IMAGE_SIGNATURE = "/image/signature";
    private static final String PATH_FILE_SIGNATURE = "/file/signature";
    private static final String PATH_APP_SIGNATURE = "/galerie/business/get_signature";
    /**
     * Prefix shared by all multipart steps: get_endpoint, upload_init, upload_part,
     * upload_complete and quick_upload.
     */
    private static final String PATH_LARGE_FILE = "/api/galerie/large_file/v2";

    /**
     * Read afresh on each call, so a provider set later is picked up. When it is null, the callers
     * fall back to an empty host.
     */
    @Nullable
    private static HostProvider hostProvider() {
        return GalerieService.getInstance().getGalerieInnerImpl().getHostProvider();
    }

    @NonNull
    private static String withScheme(@Nullable String host, boolean http) {
        if (host == null) {
            host = "";
        }
        if (host.contains("://")) {
            return host;
        }
        return (http ? "http://" : "https://") + host;
    }

    /**
     * The upload host of a request: the given one, else the service's host entity, else the app's.
     */
    @NonNull
    public static String resolveHost(@NonNull BaseUploadReq req, @Nullable String uploadHost) {
        // TextUtils.isEmpty treats null and "" alike, so an empty explicit host falls through to
        // the host entity.
        if (!TextUtils.isEmpty(uploadHost)) {
            return uploadHost;
        }
        ApplicationHostEntity entity = req.getHostEntity();
        if (entity != null && !TextUtils.isEmpty(entity.getApplicationUploadHost())) {
            return entity.getApplicationUploadHost();
        }
        // Last fallback. With no provider the result is "", and any URL built from it has no host.
        HostProvider provider = hostProvider();
        return provider != null ? provider.getUploadHost() : "";
    }

    /**
     * Same result as resolveHost; kept as a separate entry point for callers.
     */
    @NonNull
    public static String getBucketHost(@NonNull BaseUploadReq req, @Nullable String uploadHost) {
        return resolveHost(req, uploadHost);
    }

    @NonNull
    public static String buildRequestHost(@NonNull BaseUploadReq req, @Nullable String uploadHost) {
        return resolveHost(req, uploadHost);
    }

    /**
     * The signature host: the service's host entity, else the app's.
     */
    @NonNull
    public static String getDefaultHost(@NonNull BaseUploadReq req) {
        // The request's own upload host plays no part here; only the signature host of the entity
        // or the provider counts.
        ApplicationHostEntity entity = req.getHostEntity();
        if (entity != null && !TextUtils.isEmpty(entity.getApplicationSignatureHost())) {
            return entity.getApplicationSignatureHost();
        }
        HostProvider provider = hostProvider();
        return provider != null ? provider.getSignatureHost() : "";
    }

    /**
     * The first IP the replace map gives for the host, or the host itself.
     */
    @NonNull
    public static String replaceHost(@Nullable Map<String, List<String>> replaceMap, @NonNull String host) {
        if (replaceMap == null || TextUtils.isEmpty(host)) {
            return host;
        }
        List<String> ips = replaceMap.get(host);
        if (ips == null || ips.isEmpty() || TextUtils.isEmpty(ips.get(0))) {
            return host;
        }
        return ips.get(0);
    }

    /**
     * This overload is chosen by its parameter types: with a map it does IP replacement, not host
     * resolution.
     */
    @NonNull
    public static String resolveHost(@Nullable Map<String, List<String>> replaceMap, @NonNull String host) {
        return replaceHost(replaceMap, host);
    }

    /**
     * The request's own headers plus its access token.
     */
    @NonNull
    public static Map<String, String> getRequestHeaders(@NonNull BaseUploadReq req) {
        // A new map on each call, filled with the request's headers. Adding to it leaves the
        // request's own map untouched.
        Map<String, String> headers = new HashMap<>();
        if (req.getHeaders() != null) {
            headers.putAll(req.getHeaders());
        }
        // Both key and value must be non-empty. Because it is put after the request headers, the
        // token overrides a header with the same key.
        if (!TextUtils.isEmpty(req.getAccessTokenKey()) && !TextUtils.isEmpty(req.getAccessTokenValue())) {
            headers.put(req.getAccessTokenKey(), req.getAccessTokenValue());
        }
        return headers;
    }

    @NonNull
    public static String getAppSignatureUrl(@NonNull BaseUploadReq req) {
        // Passes false, so the URL is https unless the signature host carries its own scheme.
        return withScheme(getDefaultHost(req), false) + PATH_APP_SIGNATURE;
    }

    /**
     * http is taken for a debug request and for an IP host.
     */
    @NonNull
    public static String buildSignatureUrl(@NonNull String host, @NonNull BaseUploadReq req,
                                           @NonNull UploadFileConstant.UploadTaskType type, boolean http) {
        // IMAGE_UPLOAD takes the image signature path; any other type, video included, takes the
        // file signature path.
        String path = type == UploadFileConstant.UploadTaskType.IMAGE_UPLOAD ? PATH_IMAGE_SIGNATURE : PATH_FILE_SIGNATURE;
        return withScheme(host, http) + path;
    }

    @NonNull
    public static String getEndpointUrl(@NonNull BaseUploadReq req) {
        // Built on the signature host, not on the upload host.
        return withScheme(getDefaultHost(req), false) + PATH_LARGE_FILE + "/get_endpoint";
    }

    @NonNull
    private static String uploadPath(@NonNull UploadFileConstant.UploadTaskType type) {
        return type == UploadFileConstant.UploadTaskType.IMAGE_UPLOAD ? PATH_STORE_IMAGE : PATH_GENERAL_FILE;
    }

    @NonNull
    public static String getUploadUrl(@NonNull BaseUploadReq req, @NonNull UploadFileConstant.UploadTaskType type) {
        // Passes the request's own upload host first, so it wins over the entity and the provider.
        return withScheme(resolveHost(req, req.getUploadHost()), false) + uploadPath(type);
    }

    @NonNull
    public static String buildUploadUrl(@Nullable Map<String, List<String>> replaceMap, @NonNull String host,
                                        @NonNull UploadFileConstant.UploadTaskType type, @NonNull BaseUploadReq req) {
        // Replacement runs before the scheme is added, so a map value that holds "://" keeps its
        // own scheme.
        return withScheme(replaceHost(replaceMap, host), false) + uploadPath(type);
    }

    @NonNull
    public static String getIpUploadUrl(@Nullable Map<String, List<String>> replaceMap, @NonNull String host,
                                        @NonNull UploadFileConstant.UploadTaskType type, @NonNull BaseUploadReq req) {
        // Same URL as buildUploadUrl.
        return buildUploadUrl(replaceMap, host, type, req);
    }

    @NonNull
    public static String getInitUrl(@NonNull BaseUploadReq req, @NonNull UploadFileConstant.UploadTaskType type) {
        // The get* variants resolve the host from the request and delegate to build*. The build*
        // variants take a host already chosen, such as a replaced IP.
        return buildInitUrl(resolveHost(req, req.getUploadHost()), req, type);
    }

    @NonNull
    public static String buildInitUrl(@NonNull String host, @NonNull BaseUploadReq req,
                                      @NonNull UploadFileConstant.UploadTaskType type) {
        // The task type does not change the path; every type shares the large-file steps.
        return withScheme(host, false) + PATH_LARGE_FILE + "/upload_init";
    }

    @NonNull
    public static String getPartUrl(@NonNull BaseUploadReq req, @NonNull UploadFileConstant.UploadTaskType type) {
        return buildPartUrl(resolveHost(req, req.getUploadHost()), req, type);
    }

    @NonNull
    public static String buildPartUrl(@NonNull String host, @NonNull BaseUploadReq req,
                                      @NonNull UploadFileConstant.UploadTaskType type) {
        return withScheme(host, false) + PATH_LARGE_FILE + "/upload_part";
    }

    @NonNull
    public static String buildDefaultUrl(@NonNull BaseUploadReq req, @NonNull UploadFileConstant.UploadTaskType type) {
        // The part URL on the request's resolved host.
        return getPartUrl(req, type);
    }

    @NonNull
    public static String buildIpUrl(@NonNull String ipHost, @NonNull BaseUploadReq req,
                                    @NonNull UploadFileConstant.UploadTaskType type) {
        // The part URL on the given IP host, used as given with no replace-map lookup.
        return buildPartUrl(ipHost, req, type);
    }

    @NonNull
    public static String getCompleteUrl(@NonNull BaseUploadReq req, @NonNull UploadFileConstant.UploadTaskType type) {
        return buildCompleteUrl(resolveHost(req, req.getUploadHost()), req, type);
    }

    @NonNull
    public static String buildCompleteUrl(@NonNull String host, @NonNull BaseUploadReq req,
                                          @NonNull UploadFileConstant.UploadTaskType type) {
        return withScheme(host, false) + PATH_LARGE_FILE + "/upload_complete";
    }

    @NonNull
    public static String getQuickUploadUrl(@NonNull BaseUploadReq req) {
        // Ignores the task type; quick upload has a single path.
        return buildQuickUploadUrl(resolveHost(req, req.getUploadHost()));
    }

    @NonNull
    public static String buildQuickUploadUrl(@NonNull String host) {
        return withScheme(host, false) + PATH_LARGE_FILE + "/quick_upload";
    }
}
