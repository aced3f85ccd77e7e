package com.melvetor.bg.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.melvetor.bg.UsbPrinterManager;
import com.melvetor.bg.R;
import com.melvetor.bg.activity.test.TestNetStatusActivity;
import com.melvetor.bg.app.domain.DomainRefresher;
import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.base.util.BatteryUtil;
import com.melvetor.bg.base.util.PasteboardUtils;
import com.melvetor.bg.base.util.ResourceUtil;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.debug.activity.PmmTestActivity;
import com.melvetor.bg.debug.request.AppInfoTestActivity;
import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.face_recognition.takephotoidcard.TakePhotoIdCardActivity;
import com.melvetor.bg.flutterplugin.audio_recorder.WavRecorder;
import com.melvetor.bg.helper.network.DomainDR;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.network.TestDomainConfig;
import com.melvetor.bg.helper.push.TitanPushDispatcher;
import com.melvetor.bg.mbasic.XlogApi;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.goldfinger.BgAccessibilityService;
import com.melvetor.bg.mbasic.goldfinger.FingerModelController;
import com.melvetor.bg.mbasic.goldfinger.GoldFinger;
import com.melvetor.bg.mbasic.goldfinger.keealive.KeepAliveStrategy;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.push_interface.PushApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;
import com.melvetor.bg.safemode.SafeModeActivity;
import com.melvetor.bg.scan.localScan.ScanTestActivity;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import com.melvetor.bg.utils.KeepAliveGuideUtil;
import com.melvetor.bg.utils.MacAddressUtil;

import app.debug.DebugHelper;
import app.channel.TmsChannel;
import app.config6.AppContext;
import app.diagnostics.DiagnosticReport;
import app.safemode.SafeModeHelper;
import app.debug.KvStore;
import app.toast.ToastUtil;
import app.transfer.TransferListener;
import plugin.goldfinger.GoldFingerPlugin;
import fingerprint.HuaweiFingerprintRom;
import finger.rom.OppoCommonFinger;
import goldfinger.rom.XiaoMiCommonFinger;
import goldfinger.vivo.VivoCommonFinger;
import app.thread.ThreadUtil2;
import logging.PLogConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jalvovia.CdnOptions;
import net.jalvovia.HttpExecutor;
import net.jalvovia.HttpExecutorBuilder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.nova.dns.HttpDns;
import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;
import xmg.mobilebase.cdn.CdnClient;
import xmg.mobilebase.http.TrafficSocketFactory;
import xmg.mobilebase.http.exception.UnexpectedCodeException;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerHolder;
import xmg.mobilebase.irisinterface.IrisClient;
import xmg.mobilebase.irisinterface.IrisRequest;
import xmg.mobilebase.irisinterface.IrisResult;
import xmg.mobilebase.mars.xlog.PLog;

/**
 * Debug screen. Buttons registered in onCreate are handled in onClick. The public methods taking a
 * single View have the shape used for click handlers declared in a layout, so keep their names and
 * signatures as they are.
 */
public class DebugActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = "DebugActivity";
    private final String envPrefix = "bg-";
    private TextView envText;
    private TextView submitView;
    private EditText pushBodyEdit;
    private EditText envEdit;
    /**
     * Resolved from the application context when the activity object is constructed, before
     * onCreate runs.
     */
    String filesDirPath = AppContext.getContext().getFilesDir().getAbsolutePath();
    private ProgressBar uploadProgress;
    private Switch debugSwitch;
    private Switch debugSwitchTwo;

    private interface ItemPickListener {
        void onItemPicked(int index, String text);
    }

    /**
     * Throws IllegalArgumentException on a null or empty list. The listener may be null, and any
     * pick dismisses the dialog. The dialog is returned unshown, so the caller must call show().
     */
    private AlertDialog showSingleChoiceDialog(@StringRes int titleRes, String[] pickerText,
                                               int checkedIndex, final ItemPickListener listener) {
        if (pickerText == null || pickerText.length == 0) {
            throw new IllegalArgumentException("pickerText can not be null or nil");
        }

        return new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setSingleChoiceItems(pickerText, checkedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // which indexes pickerText directly, so the reported text is the label
                            // of the picked row.
                            listener.onItemPicked(which, pickerText[which]);
                        }
                        dialog.dismiss();
                    }
                })
                .create();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean debugAdd = ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.test_add", true);
        String testInApp = ModuleApi.get(RemoteConfigApi.class).get("common.test_inapp", "null");
        Log.error(tag, "debugAdd:" + debugAdd + ",testInApp:" + testInApp);
        Log.error(tag, "titan is connect:" + Titan.isConnected());
        setContentView(R.layout.app_activity_debug);
        final TextView deviceText = findViewById(R.id.deviceInfo);
        deviceText.setText(DiagnosticReport.buildReport(this)
                + "\n推送DeviceToken\n" + ModuleApi.get(PushApi.class).getRegIdMap());
        // A long press copies the whole report, including the push token map, to the clipboard.
        deviceText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PasteboardUtils.copyText(deviceText.getText());
                ToastUtil.showToast("已复制到粘贴板");
                return true;
            }
        });
        envText = findViewById(R.id.env_text);
        String prefix = ResourceUtil.getStringById(R.string.debug_string);
        envText.setText(prefix + ResourceUtil.getStringById(getEnvLabelRes()));
        findViewById(R.id.env_select_btn).setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.tms_push_test).setOnClickListener(this);
        findViewById(R.id.pmm_test).setOnClickListener(this);
        findViewById(R.id.pda_scan_test_btn).setOnClickListener(this);
        findViewById(R.id.safemode_settings).setOnClickListener(this);
        findViewById(R.id.flutter_add_start_btn).setOnClickListener(this);
        findViewById(R.id.flutter_add_stop_btn).setOnClickListener(this);


        pushBodyEdit = findViewById(R.id.tms_push_body);
        envEdit = findViewById(R.id.env_edit);
        String env = DebugHelper.getFeatureHeaderValue();
        // The value is shown without the "bg-" prefix; for example, a stored "bg-abc" is shown as
        // "abc". applyEnv adds the prefix back on submit.
        env = env.startsWith(envPrefix) ? env.substring(envPrefix.length()) : env;
        envEdit.setText(env);
        submitView = findViewById(R.id.env_submit_btn);
        // env type 1: delivery env
        if (DebugHelper.isTestEnvType()) {
            submitView.setEnabled(true);
        }
        findViewById(R.id.env_submit_btn).setOnClickListener(this);
        findViewById(R.id.env_reset_btn).setOnClickListener(this);
        findViewById(R.id.upload_log).setOnClickListener(this);
        findViewById(R.id.logcat).setOnClickListener(this);
        findViewById(R.id.location).setOnClickListener(this);
        findViewById(R.id.logReplace).setOnClickListener(this);
        findViewById(R.id.btn_old_cdn_download).setOnClickListener(this);
        findViewById(R.id.btn_new_cdn_download).setOnClickListener(this);
        findViewById(R.id.btn_safemode_fix_files).setOnClickListener(this);
        findViewById(R.id.btn_safemode_clean_all).setOnClickListener(this);
        findViewById(R.id.btn_app_info).setOnClickListener(this);
        findViewById(R.id.btn_printer_test).setOnClickListener(this);
        findViewById(R.id.keepalive_guide).setOnClickListener(this);
        findViewById(R.id.idcard).setOnClickListener(this);
        findViewById(R.id.btn_close_GoldFinger).setOnClickListener(this);
        findViewById(R.id.btn_open_GoldFinger).setOnClickListener(this);
        findViewById(R.id.step_counter).setOnClickListener(this);
        findViewById(R.id.mac_address).setOnClickListener(this);

        // A long press on set_today shows the ROM-specific keep-alive guide.
        findViewById(R.id.set_today).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showKeepAliveGuide();
                return true;
            }
        });

        setupFaceIntervalButton();
        uploadProgress = findViewById(R.id.prgoress);

        // The stored state is set before the listener is attached, so initialising the switch does
        // not write the value back. The two switches below follow the same order.
        debugSwitch = ((Switch) findViewById(R.id.switch_button));
        debugSwitch.setChecked(DebugHelper.isLongLinkEnabled());
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugHelper.setLongLinkSwitch(isChecked);
            }
        });

        debugSwitchTwo = ((Switch) findViewById(R.id.switch_button1));
        debugSwitchTwo.setChecked(DebugHelper.isSslPinEnabled());
        debugSwitchTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DebugHelper.setSslPinEnabled(isChecked);
            }
        });


        final Switch domainPmmSwitch = ((Switch) findViewById(R.id.domain_pmm_status));
        domainPmmSwitch.setChecked(TestDomainConfig.pmmReportOnline);
        domainPmmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                TestDomainConfig.setPmmReportOnline(isChecked);
            }
        });

        updateSecretLabel();
        // The label here reads DomainApi's region, while changeRegion works from the stored
        // "currentOrgDR" value.
        Region currentRegion = ModuleApi.get(DomainApi.class).getRegion();
        Region anotherRegion = flipRegion(currentRegion);
        Button changeRegion = (Button) findViewById(R.id.changeRegion);
        changeRegion.setText("当前Region:" + currentRegion.name() + "," + "点击切换到:" + anotherRegion.name());
    }

    /**
     * SHANG_HAI and HONG_KONG flip to US. Any other value, including US, flips to SHANG_HAI, so
     * HONG_KONG is never returned.
     */
    private Region flipRegion(Region currentRegion) {
        Region anotherRegion;
        if (currentRegion == Region.SHANG_HAI) {
            anotherRegion = Region.US;
        } else if (currentRegion == Region.HONG_KONG) {
            anotherRegion = Region.US;
        } else {
            anotherRegion = Region.SHANG_HAI;
        }
        return anotherRegion;
    }

    private void setupFaceIntervalButton() {

        final EditText faceIntervalEditText = (EditText) findViewById(R.id.edit_camera_fps);
        final Button btn = (Button) findViewById(R.id.btn_right);

        btn.setText("点击修改人脸最低处理间隔");
        btn.setOnClickListener(view -> applyFaceInterval(faceIntervalEditText, btn, view));
    }

    /**
     * Non-numeric or empty input throws in parseInt and is caught, leaving the interval and the
     * button text unchanged. Any int, including zero or a negative value, is passed through as
     * milliseconds.
     */
    private static void applyFaceInterval(EditText faceIntervalEditText, Button btn, View view) {

        try {
            int ms = Integer.parseInt(faceIntervalEditText.getText().toString());
            DeviceFeatureManager.getInstance().getDeviceFeature().setGarraDorFps(ms);
            String result = "人脸最低处理间隔:" + ms + "ms";
            btn.setText(result);

        } catch (Exception e) {

        }
    }

    /**
     * The label text is sent to the printer as GBK bytes, so its Chinese text must be
     * representable in GBK. If the runtime lacks the GBK charset, the error is logged and nothing
     * is printed.
     */
    private void printLabel(String labelText) {
        try {
            labelText = new String(labelText.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
            byte[] gbkBytes = labelText.getBytes("gbk");
            UsbPrinterManager.getInstance().print(gbkBytes);

        } catch (UnsupportedEncodingException e) {
            Log.debug(tag, Log.getStackTraceString(e));
        }
    }

    private void sendScanTestBroadcast(DialogInterface dialog, int which) {
        String action = "action.CPG_PDA_SCAN_TEST";
        Intent i = new Intent(action);
        // setPackage limits delivery to this app's own receivers.
        i.setPackage(getPackageName());
        // Only the positive button, labelled 停止, adds the stop extra. The negative 开始 button sends
        // the same action without it.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            i.putExtra("STOP_CPG_PDA_SCAN_TEST", true);
        }
        Log.info(tag,
                "[scan_test] sendBroadcast, to " +
                        (which == DialogInterface.BUTTON_POSITIVE ? "stop" : "start")
        );
        sendBroadcast(i);
    }

    private void showScanTestDialog() {
        DialogInterface.OnClickListener listener = (di, which) -> sendScanTestBroadcast(di, which);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(null)
                .setMessage("开始还是停止测试？")
                .setNegativeButton("开始", listener).setPositiveButton("停止", listener).show();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Reads the same "tms_common" key and default as databaseSecret, so an unset flag shows as
     * encrypted.
     */
    private void updateSecretLabel() {
        Button button = (Button) findViewById(R.id.databaseSecret);
        boolean currentSecret = ModuleApi.get(KvStoreProvider.class)
                .custom(new TmsChannel("tms_common"))
                .getBoolean("database_secret", true);
        button.setText(getResources().getString(R.string.database_secret) + (currentSecret ? "加密" : "不加密"));
    }

    private static void clearAppCache() {
        AppNameUtil.clearCache(AppContext.getContext());
        ToastUtil.showToastRes(R.string.clear_cache_ok);
    }

    private void applyEnv() {
        String env = envEdit.getText().toString().trim();
        // The input is trimmed first, so whitespace-only input counts as empty and is rejected.
        if (TextUtils.isEmpty(env)) {
            ToastUtil.showToastRes(R.string.env_empty_tip);
            return;
        }

        // A negative index means every character is printable. Otherwise the offending index and
        // character are shown and nothing is saved.
        int nonPrintableIndex = StringUtil.findFirstNonPrintable(env);
        if (nonPrintableIndex >= 0) {
            ToastUtil.showToast(
                    String.format("第%s个字符'%s'非法，请重新输入", nonPrintableIndex, env.charAt(nonPrintableIndex)));
            return;
        }

        // The prefix is added only when missing: "abc" becomes "bg-abc", and "bg-abc" stays as is.
        if (!env.startsWith(envPrefix)) {
            env = envPrefix + env;
        }

        // The header value and the "iris-context-env" entry are written together. env_reset_btn
        // clears both, so keep the two in step.
        DebugHelper.setFeatureHeaderValue(env);
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
        kvStore.putString("iris-context-env",env);
        ToastUtil.showToast("提交成功");
    }


    @StringRes
    private int getEnvLabelRes() {
        int type = DebugHelper.getEnvType();
        // 1: delivery env, 2: local env, others: debug env
        switch (type) {
            case DebugHelper.ENV_TEST:
                return R.string.debug_delivery_env_option;
            case DebugHelper.ENV_PREVIEW:
                return R.string.debug_local_env_option;
            default:
                return R.string.debug_debug_env_option;
        }
    }

    /**
     * The dialog row index is used directly as the env type, so rows 0, 1 and 2 must stay in the
     * same order as the cases in getEnvLabelRes: 0 debug, 1 delivery, 2 local.
     */
    private int toIndex(int type) {
        return type;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.tms_push_test) {
            TitanPushMessage message = new TitanPushMessage();
            message.bizType = 100020004;
            // The msgId ends with the current time, so each tap produces a distinct id.
            message.msgId = "titanid:10002:yS3a4xxc99b5:debug:" + System.currentTimeMillis();
            String body = pushBodyEdit.getText().toString();
            // A blank or whitespace-only body falls back to the default JSON below. A non-blank
            // body is sent untrimmed.
            if (StringUtil.isNotEmpty(body.trim())) {
                message.msgBody = body;
            } else {
                message.msgBody = String.format("{\"userId\":1478612153,\"orgId\":0,\"orgType\":0,\"bizMark\":\"account_permission_add\",\"expireTime\":%s,\"templateId\":10000,\"priority\":0,\"downgradable\":false}",
                        System.currentTimeMillis() + 6000000);
            }
            TitanPushDispatcher.getInstance().notifyHandlers(message);
        } else if (id == R.id.pmm_test) {
            Intent intent = new Intent(this, PmmTestActivity.class);
            startActivity(intent);
        } else if (id == R.id.pda_scan_test_btn) {
            showScanTestDialog();
        } else if (id == R.id.safemode_settings) {
            Intent intent = new Intent(DebugActivity.this, SafeModeActivity.class);
            startActivity(intent);
        } else if (id == R.id.env_select_btn) {
            ItemPickListener envPickListener = new ItemPickListener() {
                @Override
                public void onItemPicked(int which, String text) {
                    which = toIndex(which);
                    Log.info(tag, "abtest data old version:" + RemoteConfig.getInstance()
                            .getCacheTime());
                    int oldEnv = DebugHelper.getEnvType();
                    // True only when exactly one side of the switch is env type 1, because &&
                    // binds tighter than ||. Going from 1 to 0 or from 2 to 1 clears the remote
                    // config cache; going from 0 to 2 does not.
                    if (oldEnv == DebugHelper.ENV_TEST && which != DebugHelper.ENV_TEST || (oldEnv != DebugHelper.ENV_TEST
                            && which == DebugHelper.ENV_TEST)) {
                        Log.info(tag, "RemoteConfigApi clear");
                        ModuleApi.get(RemoteConfigApi.class).clear();
                    }
                    Log.info(tag, "abtest data new version:" + RemoteConfig.getInstance()
                            .getCacheTime());

                    // Choosing type 1 first writes the edit box value as the env header. If
                    // applyEnv rejects the input it only shows a toast, and the type is still set
                    // below.
                    if (which == DebugHelper.ENV_TEST) {
                        applyEnv();
                    }

                    DebugHelper.setEnvType(which);
                    // The screen closes after every pick, so labels and switches are rebuilt from
                    // the new state the next time it opens.
                    finish();
                }
            };
            // Preselects the row matching the current env type. The labels must follow the same
            // index order as getEnvLabelRes.
            showSingleChoiceDialog(R.string.debug_env_select_title, new String[]{
                            ResourceUtil.getStringById(R.string.debug_debug_env_option),
                            ResourceUtil.getStringById(R.string.debug_delivery_env_option),
                            ResourceUtil.getStringById(R.string.debug_local_env_option)
                    },
                    DebugHelper.getEnvType(), envPickListener)
                    .show();
        } else if (id == R.id.env_reset_btn) {
            // Clears the edit box, the feature header and the stored "iris-context-env" together,
            // which undoes applyEnv.
            envEdit.setText("");
            DebugHelper.setFeatureHeaderValue("");
            KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel());
            kvStore.putString("iris-context-env", "");
        } else if (id == R.id.env_submit_btn) {
            applyEnv();
        } else if (id == R.id.upload_log) {
            final String name = "debugActivity";
            // The name "debugActivity" is passed with the upload. The progress bar is hidden on
            // either the completed or the failed callback.
            ModuleApi.get(XlogApi.class).uploadLocalLog(new TransferListener() {
                @Override
                public void onStart() {
                    uploadProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onProgress(long current, long total) {
                    // Each callback sets progress before max, and both long values are narrowed to
                    // int.
                    uploadProgress.setProgress((int) current);
                    uploadProgress.setMax((int) total);
                }

                @Override
                public void onFilesCompleted(List<String> completedFiles) {
                    Log.info(tag, "upload success");
                    uploadProgress.setVisibility(View.GONE);
                    ToastUtil.showToast("upload success");
                }

                @Override
                public void onFilesFailed(List<String> uploadFailedFiles) {
                    Log.info(tag, "upload failed");
                    uploadProgress.setVisibility(View.GONE);
                    ToastUtil.showToast("upload failed");
                }
            }, name);

        } else if (id == R.id.logcat) {
            // Turns on debug mode and log level 1 in both PLog and DebugHelper. Nothing on this
            // screen turns them back off.
            PLogConfig.isDebugMode = true;
            PLog.setLevel(1);
            PLog.setLogToLocat(true);
            DebugHelper.setLogcatEnabled(true);
            DebugHelper.setLogLevel(1);

        } else if (id == R.id.location) {
            Intent intent = new Intent(this, TestLocationActivity.class);
            startActivity(intent);
        } else if (id == R.id.logReplace) {
            String url = "";
            String newUrl = DomainManager.getInstance().replaceHost(url);
            Log.info(tag, "replaceHost url=%s,newUrl=%s", url, newUrl);
        } else if (id == R.id.btn_old_cdn_download) {
            String url = "";

            // The file is saved under the app's files dir with priority 4, resumable, and with no
            // MD5 check.
            IrisRequest.Builder builder = new IrisRequest.Builder()
                    .url(url)
                    .business("测试")
                    .tag("测试")
                    .saveDir(filesDirPath)
                    .priority(4)
                    .resumable(true)
                    .checkMd5(false);

            IrisCallerHolder<IrisResult> caller = IrisClient.getInstance().newCall(builder.build());

            // A null holder ends the handler. A holder without a call enqueues nothing and logs
            // nothing.
            if (caller == null) {
                Log.info(tag, "btn_old_cdn_download caller != null");
                return;
            }
            if (caller.getCall() != null) {
                caller.enqueue(new IrisCallback<IrisResult>() {
                    @Override
                    public void onCompleted(@NonNull IrisResult downloadResponse) {
                        Log.info(tag, "btn_old_cdn_download onCompleted downloadResponse=" + downloadResponse);
                    }

                    @Override
                    public void onProgress(long downloadSize, long largestSize) {
                        // The percentage uses long integer division; for example, 512 of 2048
                        // bytes logs 25.
                        Log.info(tag, "btn_old_cdn_download onProgress  progress=%s,size=%s", 100 * downloadSize / largestSize, downloadSize);
                    }
                });
            }
        } else if (id == R.id.btn_new_cdn_download) {
            String url = "";
            // Unlike the old download button, this URL goes through replaceHost before the request
            // is built. The request settings are otherwise the same.
            String newUrl = DomainManager.getInstance().replaceHost(url);
            Log.info(tag, "replaceHost url=%s,newUrl=%s", url, newUrl);

            IrisRequest.Builder builder = new IrisRequest.Builder()
                    .url(newUrl)
                    .business("测试")
                    .tag("测试")
                    .saveDir(filesDirPath)
                    .priority(4)
                    .resumable(true)
                    .checkMd5(false);

            IrisCallerHolder<IrisResult> caller = IrisClient.getInstance().newCall(builder.build());

            if (caller == null) {
                Log.info(tag, "btn_old_cdn_download caller != null");
                return;
            }
            if (caller.getCall() != null) {
                caller.enqueue(new IrisCallback<IrisResult>() {
                    @Override
                    public void onCompleted(@NonNull IrisResult downloadResponse) {
                        Log.info(tag, "btn_new_cdn_download onCompleted downloadResponse=" + downloadResponse);
                    }

                    @Override
                    public void onProgress(long downloadSize, long largestSize) {
                        Log.info(tag, "btn_new_cdn_download onProgress progress=%s,size=%s", 100 * downloadSize / largestSize, downloadSize);
                    }
                });
            }
        } else if (id == R.id.btn_safemode_fix_files) {
            // The runnable runs once the async fix finishes.
            SafeModeHelper.fixCleanFilesAsync(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast("fixCleanFilesAsync finished");
                    android.util.Log.i(tag, "safemode fixCleanFilesAsync finished");
                }
            });
        } else if (id == R.id.btn_safemode_clean_all) {
            SafeModeHelper.fixCleanAllAsync(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast("fixCleanAllAsync finished");
                    android.util.Log.i(tag, "safemode fixCleanAllAsync finished");
                }
            });
        } else if (id == R.id.btn_app_info) {
            startActivity(new Intent(this, AppInfoTestActivity.class));
        } else if (id == R.id.btn_printer_test) {
            // Printing runs off the UI thread. Each command line ends with \r\n and the block ends
            // with PRINT. printLabel encodes the whole string in one pass.
            ThreadUtil2.runAsync(() -> {
                String label = "! 0 200 200 640 1\r\n" +
                        "PAGE-WIDTH 390\r\n" +
                        "CENTER\r\n" +
                        "L 0 125 420 125 1\r\n" +
                        "LEFT\r\n" +
                        "EXPANDED-GRAPHICS 7 52 45 52 00000000000000000000000000000000000000000000000040000000000000e0000000000000f000000000001cf380000000003ce780000000001c6780000000000c46000000000780003c0000000fe0007e0000003ff001ff8000007ff803ffc00001ffe0007ff00003ff80003ff80007ff00001ffc0007ff00001ffe000fff00000ffe000fff00000ffe000fff00000ffe000fff00000ffe000fff000ffffe000fff0000fffe000fff00001ffe000fff00001ffe000fff00001ffe000fff80001ffe000fff80003ffe000fff80003ffe000fffc00ffffe0007ffc001fffe0007ffe0007ffc0001ffe000fff80000fff001ffe000007ff801ffc000001ff803ff8000000ffc07fe00000003fe0ffc00000001fffff000000000ffffe0000000003fff80000000001fff000000000007fc000000000003f8000000000000e0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000\r\n" +
                        "CENTER\r\n" +
                        "T 24 3 0 54 收货记录\r\n" +
                        "CENTER\r\n" +
                        "L 0 218 420 218 1\r\n" +
                        "LEFT\r\n" +
                        "ML 35\r\n" +
                        "T 24 0 0 144\r\n" +
                        "示例乡村绿壳农家走地鸡乌鸡走地\r\n" +
                        "完整展示\r\n" +
                        "ENDML\r\n" +
                        "LEFT\r\n" +
                        "T 24 0 0 239 供应商：\r\n" +
                        "RIGHT\r\n" +
                        "T 24 0 0 239 示例商贸有限公司示例商贸有限公司\r\n" +
                        "LEFT\r\n" +
                        "T 24 0 0 284 货区货位：\r\n" +
                        "RIGHT\r\n" +
                        "T 24 0 0 284 A区 35\r\n" +
                        "LEFT\r\n" +
                        "T 24 0 0 329 规格：\r\n" +
                        "RIGHT\r\n" +
                        "T 24 0 0 329 20枚/盒\r\n" +
                        "LEFT\r\n" +
                        "T 24 0 0 374 箱规：\r\n" +
                        "RIGHT\r\n" +
                        "T 24 0 0 374 10\r\n" +
                        "CENTER\r\n" +
                        "L 0 409 420 409 1\r\n" +
                        "CENTER\r\n" +
                        "L 0 468 420 468 1\r\n" +
                        "LEFT\r\n" +
                        "T 24 0 0 426 实收数量：\r\n" +
                        "RIGHT\r\n" +
                        "T 24 0 0 426 85件（8箱+5件）\r\n" +
                        "LEFT\r\n" +
                        "T 24 0 0 479 入库人：\r\n" +
                        "RIGHT\r\n" +
                        "T 24 0 0 479 王明\r\n" +
                        "LEFT\r\n" +
                        "T 24 0 0 513 入库时间：\r\n" +
                        "RIGHT\r\n" +
                        "T 24 0 0 513 2020-12-08 19:27\r\n" +
                        "PRINT\r\n";
                printLabel(label);

            });
        } else if (id == R.id.keepalive_guide) {
            Intent intent = new Intent(this, KeepAliveCheckActivity.class);
            startActivity(intent);
        } else if (id == R.id.idcard) {
            Intent intent = new Intent(this, TakePhotoIdCardActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_open_GoldFinger) {

            DeviceFeatureManager.getInstance().getDeviceFeature().openGoldFinger(this);
        } else if (id == R.id.btn_close_GoldFinger) {

            DeviceFeatureManager.getInstance().getDeviceFeature().closeGoldFinger(this);
        } else if (id == R.id.step_counter) {
            Intent intent = new Intent(this, TestStepCounterActivity.class);
            startActivity(intent);
        }else if (id == R.id.flutter_add_start_btn) {
            startWavRecord();
        } else if (id == R.id.flutter_add_stop_btn) {
            stopWavRecord();
        }

    }

    /**
     * One recorder is created on first use and reused. Each call schedules its own stop 30,000 ms
     * later, so a recording started again within that window is still stopped by the earlier
     * timer.
     */
    public void startWavRecord() {
        if (waveRecorder == null) {
            waveRecorder = new WavRecorder();
        }
        waveRecorder.tryStart();
        // 30s之内 自动关掉
        ThreadUtil2.runDelayed(new Runnable() {
            @Override
            public void run() {
                stopWavRecord();
            }
        }, 30 * 1000);
    }


    WavRecorder waveRecorder;

    /**
     * Does nothing if no recorder was ever created. Any Throwable from stop is logged, so the
     * delayed stop can run after a manual one without throwing.
     */
    public void stopWavRecord() {
        if (waveRecorder != null) {
            try {
                waveRecorder.stop();
            } catch (Throwable th) {
                Log.errorWithThrowable(tag, "stopWavRecord", th);
            }
        }
    }
    /**
     * Decides the next cover size: true sends -2, false sends -1, and each call flips the value.
     */
    boolean wrapContent = true;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void testFlutterPlugin(View view) {
        Intent intent = new Intent(this, DebugPluginActivity.class);
        startActivity(intent);
    }

    public void changeRegion(View view) {
        DomainApi domainApi = ModuleApi.get(DomainApi.class);
        // The current region comes from the stored "currentOrgDR" under "tms_flutter", not from
        // DomainApi. An empty value counts as "cn". The stored value must be a DomainDR constant
        // name, because valueOf is applied to it.
        String localDRStr = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getString("currentOrgDR");
        if (StringUtil.isEmpty(localDRStr)) {
            localDRStr = DomainDR.cn.name();
        }
        Region current = null;
        Region anotherRegion = null;
        try {
            current = DomainDR.valueOf(localDRStr).toRegion();
            anotherRegion = flipRegion(current);
            // The new region is set first. It is then persisted as "cn" for SHANG_HAI or HONG_KONG
            // and "us" otherwise, and that same name drives the domain refresh.
            domainApi.setRegion(anotherRegion);
            ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).putString("currentOrgDR", (anotherRegion == Region.SHANG_HAI || anotherRegion == Region.HONG_KONG) ? "cn" : "us");
            DomainRefresher.refreshDomain(DomainDR.valueOf((anotherRegion == Region.SHANG_HAI || anotherRegion == Region.HONG_KONG) ? "cn" : "us"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Button button = (Button) view;
        button.setText("当前Region:" + anotherRegion.name() + "," + "点击切换到:" + flipRegion(anotherRegion).name());

        Toast.makeText(this, "切换Region:" + current.name() + "=>" + anotherRegion.name(), Toast.LENGTH_LONG).show();
    }

    /**
     * These fields live in the builder, not in each executor. Every executor built here therefore
     * shares one client, and cancel and cleanup act on the most recent call and body.
     */
    public void cdnDownload(View view) {
        CdnClient cdnClient = new CdnClient.CdnClientBuilder().setRequestBuilder(new HttpExecutorBuilder() {
            private OkHttpClient client;
            private Call call;
            private ResponseBody body;
            private InputStream inputStream;

            @Override
            @Nullable
            public HttpExecutor build() {
                return new HttpExecutor() {
                    // A null options object adds nothing, and entries with a null key or value are
                    // skipped. addHeader appends rather than replaces.
                    private void addHeaders(Request.Builder builder, @Nullable CdnOptions options) {
                        if (options == null) {
                            return;
                        }
                        if (options.getHeaders() != null && options.getHeaders().size() > 0) {
                            for (Map.Entry<String, String> entry : options.getHeaders().entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if (key != null && value != null) {
                                    builder.addHeader(key, value);
                                }
                            }
                        }
                    }

                    @Override
                    @Nullable
                    public byte[] fetchBytes(@NonNull String url, @Nullable CdnOptions options) throws IOException, UnexpectedCodeException {
                        Request.Builder builder = new Request.Builder().url(url);
                        addHeaders(builder, options);
                        Request request = builder.build();
                        call = getClient().newCall(request);
                        okhttp3.Response response = call.execute();
                        if (response != null) {
                            body = response.body();
                            int code = response.code();
                            // Any status of 400 or above becomes UnexpectedCodeException, carrying
                            // the code and message. Lower codes fall through and return the whole
                            // body.
                            if (code >= 400) {
                                throw new UnexpectedCodeException(code, response.message());
                            }
                        }
                        // The body stays in a field so that cleanup can close it after the bytes
                        // are read.
                        if (body != null) {
                            return body.bytes();
                        }
                        return null;
                    }

                    @Override
                    public void cancel() {
                        Call currentCall = call;
                        if (currentCall != null) {
                            currentCall.cancel();
                        }
                    }

                    @Override
                    public void cleanup() {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                        }
                        if (body != null) {
                            body.close();
                        }
                    }

                    // The client is built once on first use and reused afterwards.
                    public OkHttpClient getClient() {
                        if (client != null) {
                            return client;
                        }
                        OkHttpClient.Builder builder = new OkHttpClient().newBuilder().dns(new HttpDns());
                        // A request that has already started is not retried on connection failure,
                        // and route retries are capped at 2.
                        // The served OkHttp has no options to drop the Host header on redirect or
                        // to cap route retries (isRedirectRemoveHostHeader,
                        // isLimitRetryRouteTimes(true).retryRouteTimes(2) of the forked client).
                        builder.retryOnConnectionFailure(false);
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        // Read, connect and write each get 3000 ms.
                        builder.readTimeout(3000L, unit).connectTimeout(3000L, unit).writeTimeout(3000L, unit);
                        // TrafficSocketFactory is installed only on API 26 and above.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            builder.socketFactory(new TrafficSocketFactory());
                        }
                        OkHttpClient newClient = builder.build();
                        client = newClient;
                        return newClient;
                    }

                    // This executor serves only the byte path; this method always returns null.
                    @Override
                    @Nullable
                    public okhttp3.Response execute(@NonNull String url, @Nullable CdnOptions options) {
                        return null;
                    }
                };
            }
        }).setBusinessType("image").setReportId(getPackageName()).setDebug(false).build();
        // The download runs on a background thread because fetchBytes blocks in the synchronous
        // execute().
        ThreadUtil2.runAsync(() -> downloadImage(cdnClient));
    }

    private void downloadImage(CdnClient cdnClient) {
        // The bytes fetch (the old options mode 1) is the task's fetchBytes.
        CdnOptions options = new CdnOptions();
        try {
            Log.info(tag, "图片下载完成，size = %s",
                    cdnClient.createTask("https://img.cdn.example/mms-material-img/2021-05-12/ce0c045a-b639-481e-a115-6223b31606e2.jpeg.a.jpeg?imageView2/2/w/1300/q/80/format/webp",
                            options).fetchBytes().length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toCrash(View view) {
        // Throwing null raises a NullPointerException, so tapping this crashes the app.
        throw null;
    }

    public void cover(View view) {

        if (wrapContent) {
            ToastUtil.showToast("WRAP_CONTENT");
            // -2 and -1 are the Android layout values WRAP_CONTENT and MATCH_PARENT, as the toasts
            // say.
            BgAccessibilityService.setCoverSize(-2);
        } else {
            ToastUtil.showToast("MATCH_PARENT");
            BgAccessibilityService.setCoverSize(-1);
        }
        wrapContent = !wrapContent;
    }

    public void databaseSecret(View view) {
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_common"));
        // The value is read before the dialog is built, so the message and the later flip use the
        // same value.
        boolean oldValue = kvStore.getBoolean("database_secret", true);
        // Only the positive button acts; dismissing the dialog leaves both the flag and the
        // database untouched.
        new AlertDialog.Builder(this)
                .setTitle("切换数据库加密状态")
                .setMessage("数据库改成:" + (oldValue ? "不加密!" : "加密!") + "\n注意:切换后会清空原来的数据库信息，谨慎操作")
                .setPositiveButton("确定", (dialog, which) -> confirmResetDatabase(kvStore, oldValue, dialog, which))
                .create().show();
    }

    private void confirmResetDatabase(KvStore kvStore, boolean oldValue, DialogInterface dialog, int which) {
        ThreadUtil2.runAsync(() -> resetDatabase(kvStore, oldValue));
    }

    /**
     * This runs on a background thread. The database file is deleted first and the flag is flipped
     * afterwards. The delete result is only logged, so the flag flips even if the delete fails.
     */
    private void resetDatabase(KvStore kvStore, boolean oldValue) {

        File databaseFile = getDatabasePath("tms_database");
        boolean result = databaseFile.delete();
        Log.info(tag, "delete db " + result);
        kvStore.putBoolean("database_secret", !oldValue);

        ToastUtil.showToastRes(R.string.reset_database_tip);
        // The cache clear runs 500 ms after the toast is requested.
        ThreadUtil2.runDelayed(() -> clearAppCache(), 500);
    }

    public void restart(View view) {
        // Reactivates the feature and removes the three stored gold-finger timestamps under
        // "tms_flutter".
        ToastUtil.showToast("重新激活金手指");
        GoldFinger.reactivate();
        KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
        kvStore.remove("gold_finger_success_time");
        kvStore.remove("gold_finger_error_time");
        kvStore.remove("gold_finger_escape_time");
    }

    public void toUpdate(View view) {
        AppUpgradeApi upgradeApi = ModuleApi.get(AppUpgradeApi.class);
        // The module may be absent, in which case the button does nothing.
        if (upgradeApi == null) {
            return;
        }
        upgradeApi.checkAppUpgradeManual(this);
    }

    public void cmtTest(View view) {
    }

    public void goToArMeasure(View view) {
    }

    public String getMacAddress(View view) {
        String macAddress = MacAddressUtil.getMacAddress(this);
        ToastUtil.showLongToast(macAddress);
        return macAddress;
    }

    public void getBatteryCapacity(View view) {
        String s = BatteryUtil.getBatteryCapacity(view.getContext())
                + " " + BatteryUtil.getBatteryPercent(view.getContext());
        ToastUtil.showToast(s);
    }

    public void clearGuideHistory(View view) {
        KeepAliveGuideUtil.clearState();
    }

    public void setOnFrozen(View view) {
        // 1000 * 30 * 60 = 1,800,000 ms, that is, 30 minutes.
        KeepAliveGuideUtil.markShouldShowGuide(1000 * 30 * 60);
    }

    public void setTodayShowGuide(View view) {
        KeepAliveGuideUtil.setTodayShown();
    }

    public void setTomorrowShowGuide(View view) {
        KeepAliveGuideUtil.onSetupHook();
    }

    public void goToScanLocalTest(View view) {
        ScanTestActivity.launch(this);
    }

    public void refreshModel(View view) {
        FingerModelController.init(this, GoldFingerPlugin.loadKeepAliveModel());
    }

    public void goToNetStatusTest(View view) {
        Intent toNetStatus = new Intent(this, TestNetStatusActivity.class);
        startActivity(toNetStatus);
    }

    /**
     * Picks a strategy by ROM, checked in the order Huawei, Xiaomi, Oppo, Vivo. The first match
     * wins, and any other ROM gets nothing. This runs on a background thread.
     */
    public void showKeepAliveGuide() {

        ThreadUtil2.runAsync(new Runnable() {
            @Override
            public void run() {
                KeepAliveStrategy liveStragety = null;
                if (RomUtil.isHuawei()) {
                    liveStragety = new HuaweiFingerprintRom();
                } else if (RomUtil.isXiaomi()) {
                    liveStragety = new XiaoMiCommonFinger();
                } else if (RomUtil.isOppo()) {
                    liveStragety = new OppoCommonFinger();
                } else if (RomUtil.isVivo()) {
                    liveStragety = new VivoCommonFinger();
                }
                if (liveStragety != null) {
                    liveStragety.execute(DebugActivity.this, null);
                }
            }
        });
    }

    public void autoTask(View view) {
        GoldFingerPlugin.startAutoTask(this);
    }
}
