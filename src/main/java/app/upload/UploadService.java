/*
 * Builds and runs the HTTP calls behind uploads and reports their failures. storeImage,
 * uploadGeneralFile and requestUploadSign build URLs from DomainManager hosts and go through
 * executeUpload. That method sends FileReq objects as multipart forms made by buildMultipartBody
 * and any other request as JSON. A thrown call is turned into an error result after it is
 * reported. reportUploadError sends each failure to one of two report channels, picked by a remote
 * switch.
 */
package app.upload;

import android.text.TextUtils;

import com.melvetor.bg.base.util.NetStatusUtil;
import app.network9.UrlUtils2;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.network.NetworkServiceUtils;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.helper.upload.FileReq;
import com.melvetor.bg.helper.upload.GetUploadSignReq;
import com.melvetor.bg.helper.upload.GetUploadSignResp;
import com.melvetor.bg.helper.upload.UploadImageFileReq;
import com.melvetor.bg.helper.upload.UploadImageFileResp;
import com.melvetor.bg.helper.upload.UploadSmallFileReq;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

public class UploadService {

  public RequestBody buildMultipartBody(FileReq request) {
    String mimeType = request.getMimeType();
    // When the request has no MIME type, the file part is labeled multipart/form-data.
    if (TextUtils.isEmpty(mimeType)) {
      mimeType = "multipart/form-data";
    }
    RequestBody fileBody;
    File file = request.getFile();
    // A file takes precedence over bytes. With neither, no body can be built and null is returned.
    if (file != null) {
      fileBody = RequestBody.create(MediaType.parse(mimeType), file);
    } else if (request.getFileBytes() != null) {
      fileBody = RequestBody.create(MediaType.parse(mimeType), request.getFileBytes());
    } else {
      return null;
    }
    String fileName = request.getUploadFileName();
    // A blank upload name falls back to the file's own name. Bytes without a name end up with an
    // empty filename.
    if (TextUtils.isEmpty(fileName) && file != null) {
      fileName = file.getName();
    }
    MultipartBody.Builder builder;
    try {
      // The filename is URL-encoded as UTF-8, so "a b.jpg" is sent as "a+b.jpg".
      builder =
              new MultipartBody.Builder()
                      .setType(MultipartBody.FORM)
                      .addFormDataPart(request.getFileField(), URLEncoder.encode(fileName != null ? fileName : "", "UTF-8"), fileBody);
    } catch (UnsupportedEncodingException e) {
      Log.e("UploadService", "urlencode filename failed", e);
      return null;
    }

    // The request's fields from toParamMap are added as text parts. Entries with a null key or
    // value are skipped.
    Map<String, String> params = NetworkServiceUtils.toParamMap(request);
    if (params != null) {
      for (String key : params.keySet()) {
        Object value = params.get(key);
        if (key != null && value != null) {
          builder.addFormDataPart(key, value.toString());
        }
      }
    }
    // content_disposition is added only when the remote switch is on, the name is non-empty and
    // the request asked for it. It uses the unencoded name.
    if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("upload_show_attach_name", true) && !TextUtils.isEmpty(fileName) && request.isUploadFileWithName()) {
      builder.addFormDataPart(
              "content_disposition", "attachment; filename=\"" + fileName + "\"");
    }

    return builder.build();
  }

  public static void reportUploadError(String apiPath, int networkCode, String errorBody) {
    try {
      if (ModuleApi.get(RemoteConfigApi.class)
          .isFlowControl("pmmNetworkErrorReport", true)) {
        // A null apiPath is reported as "uploadError" on both channels. This channel also gets -1
        // as its extra code argument.
        CmtvReportUtils.reportManualNetworkError(apiPath != null ? apiPath : "uploadError", networkCode, -1,
            errorBody, false);
      } else {
        Map<String, String> reportMap = new HashMap<>();
        if (apiPath != null) {
          reportMap.put("apiUrl", apiPath);
        } else {
          reportMap.put("apiUrl", "uploadError");
        }
        reportMap.put("httpCode", String.valueOf(networkCode));
        reportMap.put("errorMsg", errorBody);
        reportMap.put("tag", "upload");
        reportMap.put("operation_type", "business_fail");
        // The fallback channel sends a network-category error 11000 carrying the path, HTTP code,
        // message and an upload tag.
        ModuleApi.get(ReportApi.class).newMarmot().errorCode(11000).category("network").payload(reportMap).report();
      }

      Log.d("UploadService", "reportUploadError url=%s,networkCode=%s,errorBody=%s", apiPath, networkCode, errorBody);

    } catch (Throwable e) {
      // Any throwable from reporting is logged, so callers never fail because reporting failed.
      Log.e("UploadService", "throwable", e);
    }
  }

  public QuickHttpResult<UploadImageFileResp> storeImage(final UploadImageFileReq req) {
    // 完整url
    String url =
            DomainManager.getInstance().getBaseUrl()
                    + "/api/galerie/v3/store_image";

    return executeUpload(url, req, UploadImageFileResp.class);
  }

  public QuickHttpResult<UploadImageFileResp> uploadGeneralFile(final UploadSmallFileReq request) {
    // The field is forced to "file" whatever the request had set.
    request.setFileField("file");
    String url =
            DomainManager.getInstance().getBaseUrl()
                    + "/api/galerie/general_file";
    return executeUpload(url, request, UploadImageFileResp.class);
  }

  public  <T> QuickHttpResult<T> executeUpload(String url, Object request, Class<T> responseType) {
    final QuickCall.Builder builder = QuickCall.newBuilderWithDefaults(url);

    if (request instanceof FileReq) {
      builder.setBody(buildMultipartBody((FileReq) request));
    } else {
      // Any request that is not a FileReq is serialized with Gson and sent as a JSON body.
      builder.setJsonBody(new Gson().toJson(request));
    }
    try {
      return builder
              .build()
              .execute(responseType);
    } catch (Throwable e) {
      Log.e("UploadService", "execute " + url, e);
      // The exception is mapped to a network code and the URL is reduced to its normalized path
      // before reporting. The null raw response returned here tells callers the failure was
      // already reported.
      int networkCode = NetStatusUtil.getErrorCode(e);
      String apiUrl = UrlUtils2.getNormalizedPath(url);
      reportUploadError(apiUrl, networkCode, e.getClass().getName() + e.getMessage());
      return new QuickHttpResult<>(
              null,
              null,
              e.getMessage());
    }
  }

  public QuickHttpResult<GetUploadSignResp> requestUploadSign(final GetUploadSignReq request) {
    // Signing uses the auth host instead of the base URL, with a fixed scene_id of cpapp.
    String url =
            DomainManager.getInstance().getAuthHost()
                    + "/general_auth/get_signature?scene_id=cpapp";
    return executeUpload(url, request, GetUploadSignResp.class);
  }

  public static void reportUploadException(String api, Throwable throwable, String errInfo) {
    // The code comes from the throwable through NetStatusUtil. The caller's errInfo is sent as the
    // error text.
    int uploadErrCode = NetStatusUtil.getErrorCode(throwable);
    reportUploadError(api, uploadErrCode, errInfo);
  }

}
