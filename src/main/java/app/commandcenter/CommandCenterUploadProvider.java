package app.commandcenter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.io.File;
import java.util.Map;

import app.upload3.BaseUploadReq;
import app.upload3.VideoUploadReq;
import app.upload3.listener.VideoUploadListener;

import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.command_center.IFileUploader;
import xmg.mobilebase.command_center.RcProvider;
import xmg.mobilebase.command_center.internal.command.BaseCommand;
import xmg.mobilebase.common.upload.task.GalerieService;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;

/**
 * Connects the command center to app services: file uploads, custom reports and key-value storage.
 */
public class CommandCenterUploadProvider implements RcProvider
{

  /**
   * Wraps an MMKV store for the given name. putString always reports true because the write result
   * is not checked.
   */
  private static RcProvider.KeyValueStore createMmkvStorage(String name, boolean multiProcess)
  {
     MMKVPreferences store = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, name, multiProcess);
    return new RcProvider.KeyValueStore() {
      @Override
      public boolean putString(String key, String val) {
        store.putString(key, val);
        return true;
      }

      @Override
      public String get(String key, @Nullable String defValue) {
        return store.getString(key, defValue);
      }

      @Override
      public boolean getBoolean(String key, boolean defValue) {
        return store.getBoolean(key, defValue);
      }

      @Override
      public void putBoolean(String key, boolean val) {
        store.putBoolean(key, val);
      }
    };
  }

  /**
   * Starts an asynchronous upload and returns the request, which is the object cancel expects. The
   * callback may be null; upload events are still logged.
   */
  private static VideoUploadReq startUpload(String filePath, String cmdName, IFileUploader.UploadCallback callback) {
    VideoUploadReq req = VideoUploadReq.VideoUploadReqBuilder.builder()
        .withFilePath(filePath)
        .withBucketTag("app-connect-client-provider")
        .withBusiness("app-connect")
        .withMediaType(cmdName)
        .withSliceInfo(new VideoUploadListener() {

          @Override
          public void onStart(@NonNull VideoUploadReq req) {
            Log.info("CommandCenter.RcProviderImpl", "new onStarted. " + req.toString());
            if (callback != null) {
              callback.onStart();
            }
          }

          @Override
          public void onFinish(int errorCode, String errorMsg,@NonNull  VideoUploadReq req, String url) {
            Log.info("CommandCenter.RcProviderImpl", "new onFinish. errorCode: %d, errorMsg: %s, result: %s", errorCode, errorMsg, url);
            if (callback != null) {
              callback.onFinish(url, errorCode, errorMsg);
            }
          }

          @Override
          public void onProgress(long progress, long total,@NonNull  VideoUploadReq req) {
            Log.debug("CommandCenter.RcProviderImpl", "new onProgressChange. currentLen %d, totalLen: %d", progress, total);
          }
        }).build();

    Log.info("CommandCenter.RcProviderImpl", "new start upload");
    GalerieService.getInstance().asyncUpload(req);
    return req;
  }

  @Override
  public Supplier<IFileUploader> createFileUploader() {
    // The uploader object is only built when the supplier's get() is called.
    return Functions.cache(new Supplier<IFileUploader>()
    {
      @Override
      public IFileUploader get()
      {
        return new IFileUploader()
        {
          @Override
          public void upload(String cmdName, String traceId, IFileUploader.UploadCallback callback,
              BaseCommand baseCommand, File file)
          {
            startUpload(file.getAbsolutePath(), cmdName, callback);
          }

          // Only BaseUploadReq objects, as returned by startUpload, are cancelled; any other
          // object, including null, is ignored.
          @Override
          public void cancel(Object req) {
            if (req instanceof BaseUploadReq) {
              GalerieService.getInstance().cancelAsyncUpload((BaseUploadReq) req);
            }
          }
        };
      }
    });
  }

  /**
   * Commands get no extra handling here; this call does nothing.
   */
  @Override
  public void handleCommand(BaseCommand baseCommand)
  {
  }

  @Override
  public void report(
      final long opType,
      @Nullable final Map<String, String> strProps,
      @Nullable final Map<String, Long> longProps) {
    // Passes the two maps through and leaves the other two report slots null.
    ModuleApi.get(ReportApi.class).reportCustom(
        opType,
        null,
        strProps,
        null,
        longProps
    );
  }


  /**
   * The store for a name is opened only when the returned supplier's get() is called, not by this
   * call.
   */
  @Override
  public Supplier<KeyValueStore> createStorage(final String name, final boolean multiProcess) {
    return Functions.cache(new Supplier<KeyValueStore>()
    {
      @Override
      public KeyValueStore get()
      {
        return createMmkvStorage(name, multiProcess);
      }
    });
  }

  @NonNull
  @Override
  public String getTraceId(boolean useLogTraceId) {
    return DomainManager.getInstance().getApiDomain();
  }
}
