/*
 * Reports a download-and-patch outcome for one component to the web-asset report endpoint. The
 * constructor fills a request body with the status, deploy id and component id, and run()
 * serializes it to JSON under the snake_case field names and POSTs it asynchronously. The response
 * body is ignored and only network failures are logged, so callers get no result back.
 */
package xmg.mobilebase.web_asset.core.inner;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Serializable;

import log.Logger;

import app.AppContext;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.putils.JsonUtils;

public class ReportDownloadAndPatchTask implements Runnable {

  /**
   * Built at field initialization, so the constructor can assign into it directly; run() still
   * checks for null before use.
   */
  @Nullable
  private DownloadAndPatchReportRequest request = new DownloadAndPatchReportRequest();

  public ReportDownloadAndPatchTask(int status, long deployId, String cpntId) {
    request.status = status;
    request.deployId = deployId;
    request.cpntId = cpntId;
  }

  @Override
  public void run() {
    if (request != null) {
      String requestBody = JsonUtils.toJson(request);
      // The POST is sent only when serialization produces a non-empty string; otherwise run() does
      // nothing.
      if (!TextUtils.isEmpty(requestBody)) {
        // The endpoint is resolved against the app's current base URL on each run, not when the
        // task is constructed.
        String reportUrl = AppContext.getContext().getBaseUrl() + "/api/app/v1/web-asset/report";
        QuickCall.post(reportUrl).body(requestBody)
            .build().enqueue(new QuickCall.ResponseCallback<String>() {
              @Override
              public void onResponse(QuickHttpResult<String> quickCallResponse) {

              }

              @Override
              public void onFailure(IOException e) {
                Logger.error("WebAsset.ReportDownloadTask", e);
              }
            });
      }
    }
  }

  // 请求body
  static class DownloadAndPatchReportRequest implements Serializable {

    private static final long serialVersionUID = 140616392998572195L;

    @SerializedName("status")
    int status;

    @SerializedName("deploy_id")
    long deployId;

    /**
     * Serialized as "cpnt_id"; may be null when the caller passes no component id.
     */
    @SerializedName("cpnt_id")
    @Nullable
    String cpntId;
  }

}
