/*
 * Screen shown in safe mode, whose content depends on the level reported by SafeModeFactory. At
 * ONE_LEVEL it may upload local xlog files with a progress bar, reports a "safe_mode" count, shows
 * the confirm button and refreshes the pdd_id when none is stored. It also runs upgrade checks on
 * each resume and releases them on pause. At any other level it only shows the level-two message.
 * Public handlers that take a View let the user check for upgrades, open a download page for a
 * stable build, or reset and restart the app.
 */
package com.melvetor.bg.safemode;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.app.provider.BaseProvider;
import com.melvetor.bg.app.provider.SecureInfoProvider;
import com.melvetor.bg.base.util.AppInfo;
import com.melvetor.bg.helper.network.DomainUrlProvider;
import com.melvetor.bg.helper.report.ReportMarmotHelper;
import com.melvetor.bg.mbasic.XlogApi;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.secure.PddIdCallback;
import com.melvetor.bg.mbasic.secure.SecureApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.channel.TmsChannel;
import app.safemode.SafeModeFactory;
import app.transfer.TransferListener;

import xmg.mobilebase.rom_utils.ProcessUtils;

public class SafeModeActivity extends AppCompatActivity {

  private TextView versionView;
  private TextView messageView;
  private Button confirmButton;
  private ProgressBar progressBar;

  /**
   * Starts the launch activity as the root of a fresh task, then exits the process with status 0,
   * so the app comes back in a new process; startActivity has to run before exit because nothing
   * runs afterwards.
   */
  private void restartApp(Context context) {
    final Intent intent = context.getPackageManager().getLaunchIntentForPackage(
            context.getPackageName()
    );
    final ComponentName componentName = intent.getComponent();
    final Intent mainIntent = Intent.makeRestartActivityTask(componentName);
    context.startActivity(mainIntent);
    Runtime.getRuntime().exit(0);
  }

  /**
   * Runs the same pair of upgrade calls that onResume makes at ONE_LEVEL, but on demand and at any
   * level.
   */
  public void checkAppUpgrade(View view) {
    ModuleApi.get(AppUpgradeApi.class).checkAppUpgradeManual(this);
    ModuleApi.get(AppUpgradeApi.class).checkValroBex();
  }

  /**
   * When isPdaCode is true, the URL is the API host plus a channel path that ends in arm64 or
   * arm32, chosen by process bitness. Otherwise it is an https download page on the domain read
   * from remote config key web.h5ProdTmDomain, with a built-in default.
   */
  public void downloadStableVersion(View view) {
    String url;
    boolean pda = ModuleApi.get(CommonApi.class).isPdaCode();
    if(pda) {
      boolean is64Bit = ProcessUtils.is64Bit();
      if(is64Bit) {
        url = DomainUrlProvider.getInstance().getApiUrl() + "/api/app/channel/cpgpda_pda_weixin/arm64";
      } else {
        url = DomainUrlProvider.getInstance().getApiUrl() + "/api/app/channel/cpgpda_pda_weixin/arm32";
      }
    } else {
      String TM_DOMAIN = ModuleApi.get(RemoteConfigApi.class).get("web.h5ProdTmDomain","seller-app.example");
      url = "https://" + TM_DOMAIN + "/bgb-labor-h5/download";
    }
    Intent intent = new Intent();
    intent.setAction("android.intent.action.VIEW");
    Uri contentUrl = Uri.parse(url);
    intent.setData(contentUrl);
    // startActivity throws when no app can handle the VIEW intent, so the error is caught and
    // logged and the tap does nothing instead of crashing.
    try {
      startActivity(intent);
    } catch (Throwable e) {
      Log.errorWithThrowable("SafeModeActivity", "downloadStableVersion exception", e);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_safe_mode);
    versionView = findViewById(R.id.tv_version);
    // Example: version name 2.1 and code 21 show as "2.1(21)" followed directly by the build info.
    versionView.setText(String.format("%s(%s)%s", AppInfo.getVersionName(this), AppInfo.getVersionCode(this), AppInfo.getBuildInfo()));
    messageView = findViewById(R.id.tv_safe_mode_message);
    confirmButton = findViewById(R.id.btn_confirm);
    progressBar = findViewById(R.id.log_upload_progress);
    if (SafeModeFactory.getInstance().getSafeModeLevel() == SafeModeLevel.ONE_LEVEL) {
      // 退化安全模式
      if (SafeModeFactory.getInstance().shouldUploadXlog()) {
        // 有xlog本地日志，上传一下
        ModuleApi.get(XlogApi.class).uploadLocalLog(
                new TransferListener() {
                  @Override
                  public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                  }

                  @Override
                  public void onProgress(long progress, long total) {
                    progressBar.setProgress((int) progress);
                    progressBar.setMax((int) total);
                  }

                  @Override
                  public void onFilesCompleted(List<String> successFiles) {
                    progressBar.setVisibility(View.GONE);
                    // disableXlogUpload runs only when files complete and is not called when they
                    // fail.
                    SafeModeFactory.getInstance().disableXlogUpload();
                  }

                  @Override
                  public void onFilesFailed(List<String> failFiles) {
                    progressBar.setVisibility(View.GONE);
                  }
                },
                "safeMode"
        );
      }
      ReportMarmotHelper.newMarmot2("safe_mode").setCount(1).report();
      confirmButton.setVisibility(View.VISIBLE);
      messageView.setText(getString(R.string.safe_mode_hint_level_one));
      KvStoreProvider provider = ModuleApi.get(KvStoreProvider.class);
      String storedId = provider.custom(new TmsChannel()).getString("pdd_id");
      // When no pdd_id is stored, SecureApi is initialised with empty extra params and then asked
      // to refresh. On success the id is saved and the upgrade checks and refreshXmgId run, while
      // on error nothing happens.
      if (TextUtils.isEmpty(storedId)) {
        // 重新获取一次id
        ModuleApi.get(SecureApi.class).init(new SecureInfoProvider() {
          @Override
          public Map<String, String> getExtraParams() {
            return new HashMap<>();
          }
        });
        ModuleApi.get(SecureApi.class).refreshPddId("1", new PddIdCallback() {
          @Override
          public void onSuccess(String id) {
            BaseProvider.saveBgId(id);
            ModuleApi.get(AppUpgradeApi.class).checkValroBex();
            ModuleApi.get(AppUpgradeApi.class).checkAppUpgradeManual(SafeModeActivity.this);
            ModuleApi.get(ReportApi.class).refreshXmgId();
          }

          @Override
          public void onError(String errMsg) {
          }
        });
      }

    } else {
      // 第二层安全模式
      messageView.setText(getString(R.string.safe_mode_hint_level_two));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // releaseCheck pairs with the checks started in onResume, and both run only at ONE_LEVEL.
    if (SafeModeFactory.getInstance().getSafeModeLevel() == SafeModeLevel.ONE_LEVEL) {
      ModuleApi.get(AppUpgradeApi.class).releaseCheck();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (SafeModeFactory.getInstance().getSafeModeLevel() == SafeModeLevel.ONE_LEVEL) {
      ModuleApi.get(AppUpgradeApi.class).checkAppUpgradeManual(this);
      ModuleApi.get(AppUpgradeApi.class).checkValroBex();
    }
  }

  /**
   * The reset with reason MANUAL has to come before restartApp, because restartApp exits the
   * process.
   */
  public void resetAndReboot(View v) {
    SafeModeFactory.getInstance().reset(ResetReason.MANUAL);
    // 重启
    restartApp(this);
  }
}
