/*
 * onCreate takes the engine FlutterInit prepared, or builds one. It registers the engine with
 * FlutterEngineManager under its hashCode, registers the plugins, attaches the engine to this
 * Activity, and then tells engineListeners it began. onDestroy reverses those steps and destroys
 * the engine. Plugins reach their host as an ActivityStarter, which turns results into callbacks
 * through resultDispatcher's random request codes. They also reach it as an AppInfoListener, whose
 * methods return false instead of throwing when an Intent cannot be started. Each new Intent is
 * passed to push, navigation and knock-login handling.
 */
package com.melvetor.bg.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.melvetor.bg.UsbPrinterManager;
import com.melvetor.bg.app.FlutterInit;
import com.melvetor.bg.app.trace.app_launch_monitor.LaunchEvent;
import com.melvetor.bg.base.util.AppInfo;
import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.flutterplugin.AppInfoPlugin;
import com.melvetor.bg.flutterplugin.FlutterAbConfigPlugin;
import com.melvetor.bg.flutterplugin.FlutterEngineManager;
import com.melvetor.bg.flutterplugin.FlutterKeyStorePlugin;
import com.melvetor.bg.flutterplugin.LocationTrackPlugin;
import com.melvetor.bg.flutterplugin.PayChannelHandler;
import com.melvetor.bg.flutterplugin.alarmClock.AlarmClockPlugin;
import com.melvetor.bg.flutterplugin.audio_recorder.WavRecorderPlugin;
import com.melvetor.bg.flutterplugin.battery.FlutterBatteryPlugin;
import com.melvetor.bg.flutterplugin.navigate.FlutterNavigatePlugin;
import com.melvetor.bg.flutterplugin.navigate.NavigateHelper;
import com.melvetor.bg.flutterplugin.network.FlutterNetworkPlugin;
import com.melvetor.bg.flutterplugin.pdd_gallery_saver_plugin.PddGallerySaverPlugin;
import com.melvetor.bg.flutterplugin.wifireport.WifiReportPlugin;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.permission.PermissionApi;
import com.melvetor.bg.mbasic.permission.PermissionNames;
import com.melvetor.bg.mbasic.permission.PermissionResultCallback;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.push.PushManager;
import com.melvetor.bg.uicontroller.activity.BaseActivity;
import com.melvetor.bg.utils.SystemDialogReceiver;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.activity.ActivityResultDispatcher;
import app.activity.ActivityStarter;
import app.activity.OnActivityResultListener;
import app.auth.KnockAuth;
import app.channel2.CameraServiceChannel;
import app.channel2.ScanServiceChannel;
import app.flutter.TimingLocationSender;
import app.flutter.views.ActivityHolder;
import app.flutter.views.NativeViewFactory;
import app.flutter2.FlutterOpenPageHandler;
import app.scanheader.ScanHeaderPlugin;
import app.soldanix.SoldaNixPlugin;
import app.speech.SpeechRecognizerPlugin;
import app.thread.ThreadUtil2;
import app.trace.LaunchTimeRecorder;
import app.usbprinter.UsbPrinterPlugin;
import app.videoconvert.VideoConverterChannel;
import flutter.stepcounter.StepCounterChannel;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import listener.ListenerRegistry;
import listener.TimeListener;
import logger.LoggerPlugin;
import navigation.RouteRequest;
import screenshot.ScreenShotPlugin;
import zaldetor.ZaldeTorPlugin;

/**
 * The Flutter host screen: shows the app's Flutter UI on its engine, registers every Flutter
 * plugin of the app on that engine, and answers what the plugins ask of their host (opening
 * screens for a result, permissions, other apps, the keep-screen-on flag).
 */
public class FlutterMainActivity extends BaseActivity implements ActivityStarter, AppInfoPlugin.AppInfoListener {
    public static final String logTag = "FlutterMainActivity";

    private FlutterEngine flutterEngine;
    /**
     * Routes each activity result to the listener registered under its request code.
     */
    private final ActivityResultDispatcher resultDispatcher = new ActivityResultDispatcher();
    /**
     * Handed to FlutterAbConfigPlugin, which can then hear this engine's start and end.
     */
    private final EngineListenerRegistry engineListeners = new EngineListenerRegistry();
    private PddLifecycleObserver lifecycleObserver;

    /**
     * Listeners that hear when this host's engine starts (onBegin) and ends (onEnd), with the
     * engine's hash.
     */
    private static class EngineListenerRegistry implements ListenerRegistry {
        /**
         * Copy-on-write, so begin and end can iterate while listeners add or remove themselves
         * without a ConcurrentModificationException.
         */
        private final List<TimeListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void addListener(TimeListener listener) {
            // Null and duplicate listeners are ignored, so each listener hears an event at most
            // once per call.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeListener(TimeListener listener) {
            listeners.remove(listener);
        }

        void begin(long engineHash) {
            for (TimeListener listener : listeners) {
                listener.onBegin(engineHash);
            }
        }

        void end(long engineHash) {
            for (TimeListener listener : listeners) {
                listener.onEnd(engineHash);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchTimeRecorder.recordLaunchEvent(LaunchEvent.FlutterMainActivityOnCreateStart);
        // Set again in every onResume, so the holder points back at this screen whenever it
        // returns to the front.
        ActivityHolder.setActivity(this);

        // takeEngine may return null, in which case a fresh engine is built for this Activity.
        flutterEngine = FlutterInit.takeEngine();
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
        }
        // hashCode is the engine's identity for FlutterEngineManager and the listeners. onDestroy
        // computes it again from the same object, so attach and detach use the same value.
        long engineHash = flutterEngine.hashCode();
        FlutterEngineManager.getInstance().attachEngine(engineHash);
        // Plugins added to engine.getPlugins() here are ActivityAware-notified when the next line
        // attaches the engine, as Flutter's plugin registry does on attachment.
        registerPlugins(flutterEngine);
        flutterEngine.getActivityControlSurface().attachToActivity(this, getLifecycle());
        // Listeners hear of the engine only after it is attached and every plugin,
        // FlutterAbConfigPlugin included, is in place.
        engineListeners.begin(engineHash);

        SystemDialogReceiver.register(this);
        // The launching Intent gets the same handling as the later ones from onNewIntent.
        handleIntent(getIntent());
    }

    /**
     * Every plugin of the app on this engine: the method channels, the platform views, the app
     * lifecycle channel and the plugins the engine attaches itself.
     */
    private void registerPlugins(FlutterEngine engine) {
        // All channel plugins share this engine's Dart executor messenger, so their channels exist
        // on this engine only.
        BinaryMessenger messenger = engine.getDartExecutor().getBinaryMessenger();

        AppInfoPlugin.register(this, messenger, this);
        FlutterKeyStorePlugin.register(messenger);
        LocationTrackPlugin.register(this, messenger, this::openLocationPermission);
        PayChannelHandler.register(this, messenger);
        AlarmClockPlugin.register(this, messenger);
        WavRecorderPlugin.register(this, engine);
        FlutterNavigatePlugin.registerWith(this, messenger);
        FlutterNetworkPlugin.register(messenger);
        PddGallerySaverPlugin.register(this, messenger);
        FlutterAbConfigPlugin.register(engine, engineListeners);
        // The USB printer is opened before its Flutter plugin registers. init returns at once
        // while a printer is open, so recreating this screen does not rescan.
        UsbPrinterManager.getInstance().init(this);
        UsbPrinterPlugin.register(this, messenger);
        SpeechRecognizerPlugin.register(this, messenger);
        FlutterOpenPageHandler.register(this, messenger);
        SoldaNixPlugin.register(messenger);
        CameraServiceChannel.registerWith(this, messenger);
        ScanServiceChannel.registerWith(this, messenger);
        VideoConverterChannel.register(this, messenger);
        StepCounterChannel.register(this, messenger);
        TimingLocationSender.getInstance().initChannel(messenger);

        engine.getPlugins().add(new FlutterBatteryPlugin());
        engine.getPlugins().add(new WifiReportPlugin());
        engine.getPlugins().add(new ScanHeaderPlugin());
        engine.getPlugins().add(new ZaldeTorPlugin());
        engine.getPlugins().add(new ScreenShotPlugin());
        engine.getPlugins().add(new LoggerPlugin());

        // Dart code creates platform views of NativeViewFactory.VIEW_TYPE through this factory,
        // which talks back over the same messenger.
        engine.getPlatformViewsController().getRegistry()
                .registerViewFactory(NativeViewFactory.VIEW_TYPE, new NativeViewFactory(messenger));

        lifecycleObserver = new PddLifecycleObserver(messenger);
        // The observer follows the whole process's lifecycle rather than this Activity's. It is
        // kept in a field so onDestroy can remove it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    /**
     * The engine this screen shows; the app's launcher and tests deliver method calls through it.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /**
     * Screenshots of this screen (enable_screenshot from Dart): false marks the window secure.
     */
    public void setScreenshotAllowed(boolean allowed) {
        // FLAG_SECURE also hides the window from screen recording and the recent-apps preview, not
        // only from screenshots.
        if (allowed) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the Intent the Activity was created
        // with.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * A notification click, a navigate request or the login answer of the IM app.
     */
    private void handleIntent(Intent intent) {
        // A null Intent is ignored; every non-null one is offered to all three handlers in turn.
        if (intent == null) {
            return;
        }
        PushManager.parseClickIntent(intent);
        NavigateHelper.dispatchIntent(intent);
        KnockAuth.handleResultIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHolder.setActivity(this);
        // PdaScanManager and AppInfoPlugin are told of resume here and of pause in onPause, as
        // matching pairs.
        PdaScanManager.getInstance().onActivityResume(this);
        AppInfoPlugin.onAppResume();
        KnockAuth.checkLoginState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PdaScanManager.getInstance().onActivityPause(this);
        AppInfoPlugin.onAppPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the system-dialog receiver registered in onCreate.
        SystemDialogReceiver.unregister(this);
        if (lifecycleObserver != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
        }
        // Teardown mirrors onCreate in reverse. Listeners get onEnd while the engine is still
        // alive, then the engine is detached from the Activity, unregistered from
        // FlutterEngineManager and destroyed.
        if (flutterEngine != null) {
            long engineHash = flutterEngine.hashCode();
            engineListeners.end(engineHash);
            flutterEngine.getActivityControlSurface().detachFromActivity();
            FlutterEngineManager.getInstance().detachEngine(engineHash);
            flutterEngine.destroy();
            // Clearing the field leaves nothing that points at the destroyed engine.
            flutterEngine = null;
        }
        super.onDestroy();
    }

    // ---------- ActivityStarter ----------

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener resultListener) {
        // A random code keeps results of different callers apart; onActivityResult feeds the same
        // dispatcher.
        int requestCode = ActivityResultDispatcher.randomRequestCode();
        resultDispatcher.register(requestCode, resultListener);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the dispatcher after the base class has seen it, including
        // results of requests started without a listener.
        resultDispatcher.dispatchResult(requestCode, resultCode, data);
    }

    /**
     * Asks for permissions and hands the answer to callback.
     */
    public void requestPermissionsWithCallback(String[] permissions, PermissionResultCallback callback) {
        // The answer reaches callback from PermissionApi; resultDispatcher only supplies a fresh
        // random code.
        ModuleApi.get(PermissionApi.class).requestPermission(this, ActivityResultDispatcher.randomRequestCode(),
                callback, permissions);
    }

    private void openLocationPermission(MethodChannel.Result result) {
        // Dart's result receives only whether location was granted; the rationale flag is dropped.
        requestPermissionsWithCallback(PermissionNames.LOCATION,
                (requestCode, isGranted, shouldShowRationale) -> result.success(isGranted));
    }

    // ---------- AppInfoPlugin.AppInfoListener ----------

    private boolean start(Intent intent) {
        // Shared by the listener methods that start other apps. A missing handler or a refused
        // start becomes false instead of an exception.
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.error(logTag, "start %s failed: %s", intent, e.toString());
            return false;
        }
    }

    /**
     * Opens the url scheme (in packageName when given), else packageName's launcher screen.
     */
    @Override
    public boolean openApp(String urlScheme, String packageName) {
        if (!TextUtils.isEmpty(urlScheme)) {
            // A url scheme takes precedence; packageName then only restricts the Intent to that
            // app, so a scheme that the app does not handle fails with false.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            return start(intent);
        }
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        // With no scheme, the package's launch Intent is used. A package not installed, or without
        // a launcher screen, gives null and therefore false.
        Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
        return launch != null && start(launch);
    }

    @Override
    public boolean checkAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flag 0 asks for no extra details; only whether NameNotFoundException is thrown
            // matters.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void checkAppUpgrade(boolean manualCheck) {
        // A manual check passes this Activity to the upgrade module; the automatic check takes no
        // arguments.
        if (manualCheck) {
            ModuleApi.get(AppUpgradeApi.class).checkAppUpgradeManual(this);
        } else {
            ModuleApi.get(AppUpgradeApi.class).checkAppUpgrade();
        }
    }

    /**
     * justPanel (or no CALL_PHONE permission) only fills in the dialer; otherwise the call starts.
     */
    @Override
    public boolean callPhone(String phoneNumber, boolean justPanel) {
        Uri uri = Uri.parse("tel:" + phoneNumber);
        // Example: justPanel false with CALL_PHONE granted places the call at once through
        // ACTION_CALL. justPanel true, or no permission, opens the dialer with the number filled
        // in, which needs no permission.
        boolean canCall = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        return start(new Intent(justPanel || !canCall ? Intent.ACTION_DIAL : Intent.ACTION_CALL, uri));
    }

    /**
     * Shows the destination in the given map app through the standard geo: link.
     */
    @Override
    public boolean openMapApp(RouteRequest request) {
        if (request == null || TextUtils.isEmpty(request.getToLat()) || TextUtils.isEmpty(request.getToLng())) {
            return false;
        }
        // Example: toLat 31.2, toLng 121.5 and name "A B" give geo:31.2,121.5?q=31.2,121.5(A%20B),
        // which asks the map app to mark that point with the label.
        String point = request.getToLat() + "," + request.getToLng();
        String label = TextUtils.isEmpty(request.getToName()) ? "" : "(" + Uri.encode(request.getToName()) + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point + label));
        if (!TextUtils.isEmpty(request.getPackageName())) {
            intent.setPackage(request.getPackageName());
        }
        return start(intent);
    }

    /**
     * Opens url in a browser; answers the browser's package, or "" when none could open it.
     */
    @Override
    public String openBrowserApp(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The package is looked up from Android's default resolution before starting, and is
        // returned only when the start succeeds.
        ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String browserPackage = info != null && info.activityInfo != null ? info.activityInfo.packageName : "";
        return start(intent) ? browserPackage : "";
    }

    @Override
    public boolean keepScreenOn(boolean isSet) {
        if (isSet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Returns true for both setting and clearing the flag.
        return true;
    }

    @Override
    public void getLoginCodeByKnock(MethodChannel.Result result) {
        // The Dart result is passed to KnockAuth to complete; a reply Intent that later reaches
        // this screen goes to KnockAuth.handleResultIntent in handleIntent.
        KnockAuth.startKnockLogin(getPackageManager(), this, result);
    }

    /**
     * Calls the named static no-argument method, on the main thread when asked, else in the
     * background.
     */
    @Override
    public void invokeStaticMethod(String classCanonicalName, String methodName, boolean runOnUiThread) {
        Runnable call = () -> {
            try {
                // getDeclaredMethod finds only a no-parameter method declared by that class
                // itself, and setAccessible lets a private one be called. invoke with null as
                // target works only when the method is static.
                Method method = Class.forName(classCanonicalName).getDeclaredMethod(methodName);
                method.setAccessible(true);
                method.invoke(null);
            } catch (Throwable e) {
                // Any lookup or invocation failure, including an exception thrown by the called
                // method, is only logged; the caller is not told.
                Log.errorWithThrowable(logTag, "invokeStaticMethod " + classCanonicalName + "." + methodName, e);
            }
        };
        if (runOnUiThread) {
            ThreadUtil2.runOnMainThread(call);
        } else {
            ThreadUtil2.runInBackground(call);
        }
    }

    @Override
    public String getAppName() {
        return AppNameUtil.getAppName(this);
    }

    @Override
    public int getAppVersionCode() {
        return AppInfo.getVersionCode(this);
    }
}
