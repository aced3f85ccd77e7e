/*
 * Connects the app's PDA scan layer to an external scan service over Android binder IPC. init
 * binds to the service. When the connection arrives, the callback stub is registered, and each
 * result the service sends back goes through onScanResult. onScanResult builds a ScanResult for
 * PdaScanManager and decides, using ScanUploadManager, whether the captured image is uploaded,
 * copied or deleted. Activity resume and pause switch scanning on and off, and resume also pushes
 * settings chosen by service interface version and device model, from remote config or built-in
 * JSON. The service field and the resumed flag are shared by the connection callbacks, the
 * lifecycle calls and worker threads, and a lost connection starts a new bind.
 */
package com.melvetor.bg.pdascan.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brivavio.barcode.bean.BarcodeBean;
import com.blankj.utilcode.util.FileIOUtils;
import com.brivavio.barcode.util.ThreadUtil;

import app.config6.AppContext;
import app.scan.IScanCallback;
import app.scan.IScanInterface;
import app.scan3.ScanUploadManager;
import app.thread.SubThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps at most one binding to the scan service. init stores the Context that binding and
 * broadcasts go through; before init, bind attempts fail inside their try blocks and are only
 * logged.
 */
public class BgScan implements IScan<ScanResult> {

    private static final String TAG = "BgScan [scan_test]";

    /**
     * Built-in settings keyed by service interface version as a string, each value a JSON object
     * of string settings. These are used only when remote config has no entry for the device
     * model. There is no key "3", so a version 3 service falls back to the "2" entry.
     */
    private static final HashMap<String,String> defaultSettings = new HashMap<String,String>(){{
        put("1","{\"scanTimeout\":\"3000\",\"playSound\":\"true\",\"enableVibrate\":\"true\"," +
                "\"enableLight\":\"true\",\"addPre\":\"\",\"addSuffix\":\"\",\"replaceRule\":\"{}\"," +
                "\"removeInvisibleString\":\"false\",\"removeStartCount\":\"0\",\"removeEndCount\":\"0\"}");
        put("2","{\"scanTimeout\":\"3000\",\"playSound\":\"true\",\"enableVibrate\":\"true\"," +
                "\"enableLight\":\"true\",\"addPre\":\"\",\"addSuffix\":\"\",\"replaceRule\":\"{}\"," +
                "\"removeInvisibleString\":\"false\",\"removeStartCount\":\"0\",\"removeEndCount\":\"0\",\"vibrateTime\":\"100\"}");
        put("4","{\"scanTimeout\":\"3000\",\"playSound\":\"true\",\"enableVibrate\":\"true\"," +
                "\"enableLight\":\"true\",\"addPre\":\"\",\"addSuffix\":\"\",\"replaceRule\":\"{}\"," +
                "\"removeInvisibleString\":\"false\",\"removeStartCount\":\"0\",\"removeEndCount\":\"0\",\"vibrateTime\":\"100\",\"continueScan\":\"false\"}");
    }};

    /**
     * True from onActivityResume until onActivityPause. onServiceConnected reads it so that
     * settings skipped during an early resume are applied once the binder arrives.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    /**
     * Binder stub the service calls into. Single results are forwarded to onScanResult; list
     * results are only logged and are not delivered anywhere.
     */
    private final Binder callback = new IScanCallback.Stub(){
        @Override
        public void onScanResults(List<com.melvetor.bg.scani.ScanResult> results) throws RemoteException {
            Log.info(TAG,"onMultiScan");
        }

        @Override
        public void onScanResult(com.melvetor.bg.scani.ScanResult result) throws RemoteException {
            BgScan.this.onScanResult(result);
        }
    };
    /**
     * Cache filled by getServicePackage and empty until that query finds a match. bindScanService
     * builds its explicit intent from whatever value this holds at the time.
     */
    private static String servicePackage = "";
    /**
     * Null until connected and again after a disconnect, so every caller checks it before use.
     */
    private IScanInterface service;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.info(TAG,"onServiceConnected");
            service = IScanInterface.Stub.asInterface(binder);
            if(service != null){
                try {
                    service.startScan("");
                } catch (Throwable e) {
                    Log.error(TAG,"remote init error:" + e.getMessage());
                }
                try {
                    service.registerCallback(IScanCallback.Stub.asInterface(callback));
                } catch (Throwable e) {
                    Log.error(TAG,"register callback error:" + e.getMessage());
                }

                // A resume that came before the connection found service null, so its settings
                // calls did nothing; they are run again now. The null activity is harmless because
                // onActivityResume never reads its argument.
                if(resumed.get()){
                    Log.error(TAG,"resume before service connected,again");
                    onActivityResume(null);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.info(TAG,"onServiceDisconnected");
            service = null;
            bindScanService();
        }
    };
    private Context context;

    /**
     * When no connection exists this starts a bind but still returns null, because binding
     * completes later through the connection callback. Callers must treat null as "not available
     * yet".
     */
    private IScanInterface getService(){
        if(service == null){
            bindScanService();
        }
        return service;
    }

    /**
     * Queries PackageManager for services that handle the scan action and caches the package of
     * the first match with a non-empty name. After a successful query, later calls return the
     * cache without querying again. Returns empty when nothing matches, which isSupported treats
     * as unsupported.
     */
    public static String getServicePackage(Context context){
        if(TextUtils.isEmpty(servicePackage)) {
            Intent it = new Intent("com.melvetor.bg.action.SCAN_SERVICE");
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> info = pm.queryIntentServices(it,0);
            if(info != null && info.size() > 0){
                for (ResolveInfo inf:info) {
                    if(inf != null && inf.serviceInfo != null && !TextUtils.isEmpty(inf.serviceInfo.packageName)) {
                        servicePackage = inf.serviceInfo.packageName;
                        Log.info(TAG,"query scan service by intent:" + servicePackage);
                        break;
                    }
                }
            }
        }
        return servicePackage;
    }

    /**
     * Compared in needsImageFile with the build property read there. A smaller value makes that
     * method return false.
     */
    private static final Long buildDateThreshold = 1692003778L;

    /**
     * Last mode sent by updateSaveImgType: 2, 1 or 0.
     */
    private int saveImgType = 0;

    @Override
    public void init(Context context) {
        this.context = context;
        bindScanService();
    }

    /**
     * No-op: the service binding and the callback registration stay in place.
     */
    @Override
    public void release() {

    }

    /**
     * Builds a result with an empty code, so onScanResult takes its failed-scan branch and the
     * caller still receives a result. scanWithImage passes now and now+1, which gives a duration
     * of one millisecond.
     */
    public void reportImageResult(@NonNull String path,long start,long end){
        com.melvetor.bg.scani.ScanResult res = new com.melvetor.bg.scani.ScanResult();
        res.code = "";
        res.imagePath = path;
        res.formatType = "";
        res.extras = new HashMap<>();
        res.startTime = start;
        res.endTime = end;
        onScanResult(res);
    }

    @Override
    public void enableScan(boolean enable) {
        Log.info(TAG, "enableScan: " + enable);
        IScanInterface service = getService();
        if(service != null){
            try {
                service.setEnabled(enable);
            } catch (Throwable e) {
                Log.errorWithThrowable(TAG,"enable/dis scan exception",e);
                CmtvReportUtils.reportEnableScanFailed(enable);
            }
        }
    }

    @Override
    public void scanWithImage(String imgPath) {
        long now = System.currentTimeMillis();
        File imgFile = new File(imgPath);
        if (!imgFile.exists()) {
            Log.warn(TAG,"scanWithImg, image file not exists!");
            reportImageResult(imgPath,now,now+1);
            return;
        }

        if(null != service){
            try {
                Log.info(TAG, "doScanWithImg.");
                service.stopScan(imgPath);
            } catch (RemoteException e) {
                Log.error(TAG,"scan with image error:" + e.getMessage());
                reportImageResult(imgPath,now,now+1);
            }
        } else {
            Log.error(TAG,"scanWithImg service null");
            reportImageResult(imgPath,now,now+1);
        }
    }
    /**
     * Copies the field to a local first, so a disconnect that clears the field during the loop
     * cannot cause a null dereference. Only logs the service's stats map and changes nothing.
     */
    private void logSettings() {
        final IScanInterface service = this.service;
        if (service != null) {
            try {
                Map<Object, Object> settings = service.getStats();
                if (settings != null && settings.size() > 0) {
                    for (Object k : settings.keySet()) {
                        if (k != null)
                            Log.info(TAG, "scan settings:" + k + "=>" + settings.get(k));
                    }
                }
            } catch (Throwable e) {
                Log.error(TAG, "get all settings exception:" + e.getMessage());
            }
        }
    }

    /**
     * Runs the binder round trip of logSettings on a worker thread. The local copy only decides
     * whether to schedule the work; logSettings reads the field again when it runs.
     */
    private void logSettingsAsync() {
        final IScanInterface service = this.service;
        if (service != null) {
            SubThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    logSettings();
                }
            });
        }
    }

    /**
     * Clears earlier scan images first, then always calls parseScanResult once, with null when
     * there is no result. The rest handles the captured image: after a success it is uploaded,
     * copied to a prepared path or deleted; after a failure it is uploaded or deleted. The
     * supported check excludes paths from that handling.
     */
    private void onScanResult(com.melvetor.bg.scani.ScanResult res){
        Log.info(TAG, "onScan: " + res);
        long now = System.currentTimeMillis();
        PdaScanManager.getInstance().clearScanImgs();
        if(res != null){
            final boolean supported = PdaScanManager.getInstance().isSupported(res.imagePath);
            final boolean inScanDir = PdaScanManager.getInstance().isInScanDir(res.imagePath);
            ScanUploadManager uploadManager = ScanUploadManager.getInstance();
            ScanResult sr = new ScanResult(res.startTime,res.decodeTime,res.endTime,false);
            sr.getScanResultTime = now;
            sr.result = new BarcodeBean.BarcodeDetailsBean();
            // The raw image path is exposed only when it lies outside the scan directory and the
            // device needs the file.
            if(!inScanDir && needsImageFile())
                sr.decodeImgPath = res.imagePath;
            if(!TextUtils.isEmpty(res.code)){
                final boolean success = uploadManager.isSuccessUploadEnabled();
                final boolean fail = uploadManager.isUploadBlocked();
                sr.code = res.code;
                sr.formatType = res.formatType;
                if(success || fail){ //只有在配置打开时，才选择预设上传路径，否则不存图
                    sr.result.imageUrl = uploadManager.buildSavePathNow(res.code,false); //预留位置，本地存图
                }
                sr.result.code = res.code;
                sr.result.duration = new long[0];
                sr.result.location = new BarcodeBean.LocationBean();
                // Parsed before any file work, so the consumer gets the code without waiting on
                // image I/O.
                PdaScanManager.getInstance().parseScanResult(sr);
                if(!TextUtils.isEmpty(res.imagePath)){
                    // On this ROM, a path inside the scan directory without ".png" gets the suffix
                    // added before the File is opened. The failed branch below adds it whatever
                    // the directory.
                    if(RomUtil.isTp60() && inScanDir && !res.imagePath.endsWith(".png")){
                        res.imagePath += ".png";
                    }
                    File imgFile = new File(res.imagePath);
                    //目录不作为正常图片结果
                    if(!imgFile.isDirectory() && !supported) {
                        // Decision order with examples. Success upload on and gap passed: save and
                        // upload asynchronously. Otherwise, upload blocked: copy on a single
                        // thread. Otherwise: delete the scan-directory file. For example, success
                        // on but within the gap with blocked off means the file is deleted.
                        if(success && uploadManager.isBeyondUploadGap(0) ){
                            Log.info(TAG,"upload scan success" +
                                    "" +sr.result.imageUrl+" "+res.imagePath);
                            uploadManager.saveAndUploadSuccessAsync(false,sr.result.imageUrl,res.imagePath);
                        } else if(fail) {
                            // imageUrl was set above, because fail being true satisfies the
                            // success-or-fail check. The copy and the deletion that follows run
                            // off the callback thread.
                            ThreadUtil.runOnSingleThread(() -> {
                                saveImageFile(sr, res, imgFile, inScanDir);
                            });
                        } else if(imgFile.exists() && inScanDir){
                            DirUtil.deleteFile(imgFile, false);
                        }
                    } else if(imgFile.isDirectory()){
                        Log.error(TAG,"scan result imgpath is directory!");
                    }
                } else {
                    Log.info(TAG,"scan result imgpath empty");
                }
            } else {
                Log.warn(TAG,"scan failed");
                // A failed scan is still reported to the consumer, with the timing fields but no
                // code.
                PdaScanManager.getInstance().parseScanResult(sr);
                if(!TextUtils.isEmpty(res.imagePath)){
                    if(RomUtil.isTp60() && !res.imagePath.endsWith(".png")){
                        res.imagePath += ".png";
                    }
                    File imgFile = new File(res.imagePath);
                    if(!imgFile.isDirectory() && !supported) {
                        // Uses gap argument 2 here, against 0 in the success branch, and builds
                        // the path with the failed flag. The last argument is the scan duration:
                        // start 1000 and end 1450 give 450.
                        if(uploadManager.isFailedUploadEnabled() && uploadManager.isBeyondUploadGap(2)){
                            String path = uploadManager.buildSavePathNow(res.code,true);
                            uploadManager.saveAndUploadFailedAsync(false, path, res.imagePath, res.endTime - res.startTime);
                        } else if(imgFile.exists() && inScanDir){
                            DirUtil.deleteFile(imgFile, false);
                        }
                    } else {
                        Log.error(TAG,"scan result imgpath is directory!");
                    }
                } else {
                    Log.error(TAG,"scan failed and imagepath null");
                }
            }
        } else {
            Log.info(TAG,"scan result null");
            PdaScanManager.getInstance().parseScanResult(null);
        }
    }

    /**
     * Copies the image bytes to the path prepared in sr.result.imageUrl. The source in the scan
     * directory is deleted whether or not the copy succeeded, and copy failures are only logged.
     */
    private static void saveImageFile(ScanResult sr,com.melvetor.bg.scani.ScanResult res,File imgFile,boolean inScanDir){
        try {
            final boolean saved = FileIOUtils.writeFileFromIS(sr.result.imageUrl, new FileInputStream(res.imagePath));
            if(!saved){
                Log.info(TAG, "save img to filepath failed");
            }
        } catch (Throwable e) {
            Log.error(TAG, "save img exception:" + e.getMessage());
        }
        if (imgFile.exists() && inScanDir) {
            DirUtil.deleteFile(imgFile, false);
        }
    }

    @Override
    public void onActivityPause(Activity activity) {
        // The flag is cleared before scanning is disabled, so a connection that arrives after the
        // pause does not replay resume work.
        resumed.set(false);
        //onActivityResum中fetch存在异步，如果在activity resume时，服务还没连接成功，那么在服务连接成功后，重置settings
        Log.info(TAG,"onActivityPause");
        enableScan(false);
    }

    @Override
    public void onActivityResume(Activity activity) {
        resumed.set(true);
        // The flow-control flag defaults to true, which moves the settings work onto a worker
        // thread. enableScan(true) below still runs on the calling thread, so scanning can be
        // enabled before the settings have been submitted.
        if(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.bg_resume_sub_thread",true)) {
            SubThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Log.info(TAG, "onActivityResume sub thread");
                    logSettings();
                    applyScanSettings();
                    // The inverse settings go in separate submitData calls made after the general
                    // map, so they are applied after it.
                    setQrcodeInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.qrcode_inverse_mode", true));
                    setCodeBarInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.codebar_inverse_mode",true));
                }
            });
        } else {
            Log.info(TAG, "onActivityResume main thread");
            logSettingsAsync();
            applyScanSettings();
            setQrcodeInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.qrcode_inverse_mode", true));
            setCodeBarInverse(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.codebar_inverse_mode",true));
        }
        Log.info(TAG,"EnableScan when onActivityResume");
        enableScan(true);
    }

    /**
     * Does nothing without a connection. It first updates the image-save mode, then picks a
     * settings JSON by service version, adds a per-model "self" entry and submits the map in one
     * call.
     */
    private void applyScanSettings() {
        if(service != null)
        {
            updateSaveImgType();
            // This local shadows the static table. It survives only if version() throws; otherwise
            // settings is taken from the map.
            final String defaultSettings = "{\"scanTimeout\":\"3000\",\"playSound\":\"true\",\"enableVibrate\":\"true\"," +
                    "\"enableLight\":\"true\",\"addPre\":\"\",\"addSuffix\":\"\",\"replaceRule\":\"{}\"," +
                    "\"removeInvisibleString\":\"false\",\"removeStartCount\":\"0\",\"removeEndCount\":\"0\"}";
            Map<String,String> cur = null;
            String settings = defaultSettings;
            // Whitespace becomes underscores to form the config key, so a model "AB 12" reads
            // "scan.bg_version_settings_AB_12".
            String model = Build.MODEL.replaceAll("\\s", "_");
            String settingsConfig = ModuleApi.get(RemoteConfigApi.class).get("scan.bg_version_settings_" + model,"");
            if(!TextUtils.isEmpty(settingsConfig))
                cur = new Gson().fromJson(settingsConfig, new TypeToken<Map<String,String>>(){}.getType());
            else
                cur = BgScan.defaultSettings;
            try {
                int ver = service.version();
                // Example with the built-in table: version 5 finds no "5" and steps down to "4".
                // If v reaches 1 and the entry is still empty, the loop stops, settings stays
                // empty and nothing is submitted.
                settings = cur.get(""+ver);
                int v = ver;
                // fall back to the nearest lower settings version
                while (TextUtils.isEmpty(settings) && v > 1){
                    Log.error(TAG,""+v + " scan settings empty");
                    settings = cur.get(""+(--v));
                }
                Log.info(TAG,"scan interface version " + ver + ",use setting version " + v);
            } catch (Throwable e) {
                Log.error(TAG,"get version error:" + e.getMessage());
            }
            if(!TextUtils.isEmpty(settings)){
                try {
                    Map<String,String> map = new Gson().fromJson(settings, new TypeToken<Map<String,String>>(){}.getType());
                    // The first model's "self" value depends on whether the service version is
                    // below 4 and on a flow-control flag. The second model takes its value from
                    // remote config with a built-in fallback.
                    String productName = Build.MODEL;
                    if (TextUtils.equals(productName.toLowerCase(), "dt40")) {
                        // There are no braces here, so each else binds to the nearest unmatched
                        // if, which matches the indentation. Adding any statement to these
                        // branches needs braces.
                        if (service.version() < 4)
                            if(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.dt40_improve_code128",true))
                                map.put("self","{\"8\":\"8\",\"205\":\"6\"}");
                            else
                                map.put("self","{\"8\":\"8\",\"205\":\"10\"}");
                        else
                            if(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.dt40_improve_code128",true))
                                map.put("self","{\"205\":\"6\"}");
                            else
                                map.put("self","{\"205\":\"10\"}");
                    } else if(TextUtils.equals(productName.toLowerCase(),"ct48c")){
                        String value = ModuleApi.get(RemoteConfigApi.class).get("scan.ct48c_self_settings","{\"43\":\"0\"}");
                        if(!TextUtils.isEmpty(value))
                            map.put("self",value);
                    }
                    Log.info(TAG, "set scan settings:" + map);
                    // Parse errors and remote errors from this call are caught together and only
                    // logged.
                    service.submitData(map);
                } catch (Throwable e) {
                    Log.error(TAG,"parse scan setting error:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Gated by a flow-control flag that defaults to true. enable sends "2" and disable sends "0",
     * and nothing is sent without a connection.
     */
    public void setCodeBarInverse(boolean enable) {
        if(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.codebar_set_inverse_mode",true)) {
            Log.info(TAG, "enableCodeBarInverse " + enable);
            if (service != null) {
                Map<String, String> map = new HashMap<>();
                map.put("scanColorInversion", enable ? "2" : "0");
                try {
                    service.submitData(map);
                } catch (Throwable e) {
                    Log.error(TAG, "set qrcodeInverse exception " + e.getMessage());
                }
            } else {
                Log.warn(TAG, "ignore set qrcode inverse by scan service null");
            }
        } else {
            Log.warn(TAG, "ignore set qrcode inverse by config");
        }
    }

    /**
     * On this ROM family the setting goes out as a configuration broadcast through the application
     * context instead of the service. Elsewhere it goes through submitData with the same "2" or
     * "0" values.
     */
    public void setQrcodeInverse(boolean enable){
        if(ModuleApi.get(RemoteConfigApi.class).isFlowControl("scan.qrcode_set_inverse_mode",true)) {
            Log.info(TAG, "enableQrcodeInverse " + enable);
            if (RomUtil.isNewland()){
                Log.info(TAG, "nsl set qr code inverse");
                Intent intent = new Intent("ACTION_BARCODE_CFG");
                intent.putExtra("CODE_ID", "QR");
                intent.putExtra("PROPERTY", "VideoMode");
                String value = enable ? "2" : "0";
                intent.putExtra("VALUE", value);
                try {
                    context.getApplicationContext().sendBroadcast(intent);
                } catch (Throwable e) {
                    Log.error(TAG,"broadcast exception:" + e.getMessage());
                }
            } else {
                if (service != null) {
                    Map<String, String> map = new HashMap<>();
                    String value = enable ? "2" : "0";
                    map.put("qrcodeScanColorInversion", value);
                    try {
                        service.submitData(map);
                    } catch (Throwable e) {
                        Log.error(TAG, "set qrcodeInverse exception " + e.getMessage());
                    }
                } else {
                    Log.warn(TAG,"ignore set qrcode inverse by scan service null");
                }
            }
        } else {
            Log.warn(TAG,"ignore set qrcode inverse by config");
        }
    }



    /**
     * Called from init, getService and onServiceDisconnected. It unbinds first only when a
     * connection exists, then binds the explicit component in the cached package. BIND_AUTO_CREATE
     * starts the service if needed, and the outcome arrives through the connection callbacks.
     */
    public void bindScanService(){
        Log.info(TAG,"bindScanService");
        try {
            if(service != null) {
                context.getApplicationContext().unbindService(connection);
            }
        } catch (Throwable e) {
            Log.error(TAG,"unbind exception:" + e.getMessage());
        }
        Intent intent = new Intent();
        intent.setClassName(servicePackage, "com.melvetor.bg.scan.BgScanService");
        try {
            boolean ok = context.getApplicationContext().bindService(intent,connection, Context.BIND_AUTO_CREATE);
            Log.info(TAG,"bind result:" + ok);
        } catch (Throwable e) {
            Log.error(TAG,"bind failed:" + e.getMessage());
        }
    }

    @Override
    public void updateSaveImgType() {
        if(service != null) {
            try {
                final ScanUploadManager uploadManager = ScanUploadManager.getInstance();
                final boolean success = uploadManager.isSuccessUploadEnabled();
                final boolean fail = uploadManager.isUploadBlocked();
                final boolean failed = uploadManager.isFailedUploadEnabled();
                if(success || fail)
                    saveImgType = 2;
                else if(failed)
                    saveImgType = 1;
                else
                    saveImgType = 0;
                service.setOption(saveImgType, getSaveDir().getAbsolutePath());
                Log.info(TAG,"save img type " + saveImgType);
            } catch (Throwable e) {
                Log.error(TAG,"set save img error:" + e.getMessage());
            }
        }
    }

    /**
     * Returns null because results arrive through the binder callback.
     */
    @Override
    public BroadcastReceiver getScanReceiver() {
        return null;
    }


    /**
     * Delegates to ScanHelper, passing this instance.
     */
    @Override
    public void setScanMode(@NonNull IScan.ScanMode mode) {
        ScanHelper.setScanMode(this,mode);
    }

    @Override
    public void prepare() {
        ScanHelper.prepare(this);
    }

    @Override
    public File getSaveDir() {
        return ScanHelper.getSaveDir(this);
    }

    @Override
    public void onScanCompleted(ScanResult scanResult, ScanResult result) {

    }

    @Override
    public boolean needsImageFile() {
        if(!TextUtils.equals(Build.MODEL.toLowerCase(),"dt40"))
            return true;
        final String build = RomUtil.getSystemProperty("ro.build.date.utc");
        Log.info(TAG,"dt40 build date time utc " + build);
        if(!TextUtils.isEmpty(build)){
            try {
                final long time = Long.parseLong(build);
                if(time < buildDateThreshold){
                    return false;
                }
            } catch (Throwable e) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Needs both the custom-ROM flag and an installed service for the scan action. The query also
     * fills the package cache that bindScanService relies on.
     */
    @Override
    public boolean isSupported() {
        return ModuleApi.get(CommonApi.class).isCustomPdaRom() && !TextUtils.isEmpty(getServicePackage(AppContext.getContext()));
    }

    @Override
    public String name() {
        return "Custom_BgScan";
    }

    /**
     * No-op; the binding is left as it is.
     */
    @Override
    public void stop() {

    }
}
