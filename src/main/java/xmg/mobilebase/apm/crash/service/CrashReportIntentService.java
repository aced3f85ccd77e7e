/*
 * Consumes one crash report per start and then ends the process. onHandleIntent accepts only the
 * "papm.crash.service.action.crashReport" action and hands the intent to handleCrashIntent. That
 * method builds the crash JSON either from an inline string extra or from a file whose path
 * CrashIntent carries in its type field. It then asks CrashUploadLimiter whether the crash may be
 * sent, and passes the JSON to CrashUploader. Each early return and each upload callback calls
 * exitProcess. A foreground start also schedules a delayed exit on a worker handler.
 */
package xmg.mobilebase.apm.crash.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;

import org.json.JSONObject;

import app.crash.CrashPlugin;
import crash.report.CrashUploadLimiter;
import xmg.mobilebase.apm.crash.data.CrashUploader;
import app.monitor.MonitorCallback;
import app.thread2.TaskExecutor;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.crash.data.CrashIntent;
import xmg.mobilebase.apm.crash.data.CrashProcessor;

/**
 * 负责 消费 crash 文件，上传给后台，完成后退出进程
 */
public class CrashReportIntentService extends IntentService {
  /**
   * Assigned only when the intent has isStartForeground set; it holds the worker handler that runs
   * the delayed exit.
   */
  private Handler handler;

  public CrashReportIntentService() {
    super("CrashReportIntentService");
  }

  private void exitProcess() {
    // Ends the whole process with status 0, so no code after this call in the caller runs.
    Runtime.getRuntime().exit(0);
  }

  private void handleCrashIntent(Intent intent) {
    try {
      CrashIntent crashIntent = intent.getParcelableExtra("crashIntent");
      if (crashIntent == null) {
        ApmLog.info("Papm.Crash.Report.Service", "crash intent is null ");
        exitProcess();
        return;
      }

      // 构造 JSON
      boolean hasJson = intent.getBooleanExtra("hasCrashInfo", false);
      ApmLog.info("Papm.Crash.Report.Service", "extraHasCrashInfo: " + hasJson);

      JSONObject jsonObject = null;
      File file = null;
      // With hasCrashInfo the JSON comes from the extra and file stays null, so neither later
      // branch deletes anything.
      if (hasJson) {
        String crashInfo = intent.getStringExtra("crashInfo");
        if (!TextUtils.isEmpty(crashInfo)) {
          jsonObject = new JSONObject(crashInfo);
        }
      } else {
        // CrashIntent's type field is used here as the path of the crash JSON file.
        String filePath = crashIntent.getType();
        if (!TextUtils.isEmpty(filePath)) {
          file = new File(filePath);
          jsonObject = CrashProcessor.loadCrashJsonFile(file);
        }
      }

      if (jsonObject == null) {
        ApmLog.info("Papm.Crash.Report.Service", "read json obj is null ");
        exitProcess();
        return;
      }

      // crashTime is read in seconds and scaled to milliseconds, for example 1500 becomes 1500000.
      long crashTime = jsonObject.optJSONObject("content").optJSONObject("crashInfoBase")
              .optLong("crashTime") * 1000L;
      String stackMd5 = jsonObject.optJSONObject("content").optJSONObject("appBase")
              .optJSONObject("otherData").optString("crashStackMd5");

      // The same first argument, 1, and the same crashTime and stackMd5 values are passed to
      // recordUpload after a successful upload.
      if (!CrashUploadLimiter.canUpload(1, crashTime, crashIntent.getLastUploadTime(), crashIntent.getLimit(), stackMd5)) {
        ApmLog.info("Papm.Crash.Report.Service",
                "uploadCrash can not upload frequent, return. crashTime: " + crashTime + " currentTime: "
                        + CrashPlugin.getCurrentTimeMillis());
        // A crash that is refused here is deleted, so the same file is not loaded again on a later
        // start.
        if (file != null) {
          file.delete();
        }
        exitProcess();
        return;
      }

      // Effectively final copy so the anonymous callback can capture the file.
      final File crashFile = file;
      CrashUploader.upload(jsonObject, new MonitorCallback() {

        @Override
        public void release() {
          ApmLog.info("Papm.Crash.Report.Service", "upload crash success");
          if (crashFile != null) {
            crashFile.delete();
          }
          // The upload is recorded only on success, so a failed upload does not count against the
          // limiter.
          CrashUploadLimiter.recordUpload(1, crashTime, stackMd5);

          exitProcess();
        }

        @Override
        public void report(int severity, String msg) {
          ApmLog.info("Papm.Crash.Report.Service", "upload java crash failed " + msg);
          exitProcess();
        }
      });
    } catch (Throwable t) {
      ApmLog.info("Papm.Crash.Report.Service", Log.getStackTraceString(t));
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    ApmManager.getInstance().setInReportService(true);
    ApmLog.info("Papm.Crash.Report.Service", "onCreate.");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("papm.crash.service.action.crashReport".equals(action)) {
        handleCrashIntent(intent);
      } else {
        exitProcess();
      }
    } else {
      exitProcess();
    }
  }

  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    // The super call queues the intent for onHandleIntent on the IntentService worker thread.
    super.onStartCommand(intent, flags, startId);
    if (intent == null) {
      exitProcess();
      return START_NOT_STICKY;
    } else {
      boolean isFromForeground = intent.getBooleanExtra("isStartForeground", false);
      if (isFromForeground) {
        // 前台启动时延迟退出进程
        this.handler = TaskExecutor.getInstance().getWorkHandler();
        // The process is ended after 3000 ms on API 27 and below, or 4000 ms above, whether or not
        // the upload has finished.
        this.handler.postDelayed(new Runnable() {
          @Override
          @RequiresApi(
                  api = 26
          )
          public void run() {
            CrashReportIntentService.this.exitProcess();
          }
        }, Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1 ? 3000L : 4000L);
      }

      // START_NOT_STICKY stops the system from recreating the service after the process exits.
      return START_NOT_STICKY;
    }
  }
}
