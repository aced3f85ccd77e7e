package app.scanheader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.melvetor.bg.CommonApiImpl;
import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.flutterplugin.FlutterEngineManager;
import com.melvetor.bg.flutterplugin.battery.FlutterBatteryPlugin;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.pdascan.PdaScanManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import app.config6.AppContext;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The scan header plugin on the current Flutter engine of a PDA (a Sunmi handheld): a scan the
 * device broadcasts goes to Dart as notifyOnScanHeader with the code, and the page content that
 * later holds that code is matched to the scan once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanHeaderPluginTest {
    private FlutterEngine engine;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // a screen of an earlier test may have made the (phone flavour) manager
        forgetManager();
        ShadowBuild.setBrand("SUNMI");
        // The PDA flavour of the app (the phone flavour's CommonApiImpl answers isPdaCode false).
        ModuleApi.register(CommonApi.class, new CommonApiImpl() {
            @Override
            public boolean isPdaCode() {
                return true;
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setApplication(activity.getApplication());
        engine = new FlutterEngine(activity.getApplication());
        FlutterEngineManager.getInstance().attachEngine(engine.hashCode());
        engine.getPlugins().add(new ScanHeaderPlugin());
        PdaScanManager.getInstance().onActivityResume(activity);
    }

    @After
    public void tearDown() throws Exception {
        PdaScanManager.getInstance().onActivityPause(activity);
        engine.getPlugins().remove(ScanHeaderPlugin.class);
        FlutterEngineManager.getInstance().detachEngine(engine.hashCode());
        ModuleApi.register(CommonApi.class, new CommonApiImpl());
        forgetManager();
    }

    private static void forgetManager() throws Exception {
        Field instance = PdaScanManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void scanGoesToDartAndIsMatchedOnce() {
        String sent = printedToDart(() -> activity.sendBroadcast(
                new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "SF1234567890")));

        assertTrue(sent, sent.startsWith("[to dart] com.xunmeng.tms/scanHeader notifyOnScanHeader "));
        assertTrue(sent, sent.contains("\"code\":\"SF1234567890\""));
        assertFalse(ScanHeaderPlugin.matchPendingScan("order SF999").first);
        Pair<Boolean, Long> match = ScanHeaderPlugin.matchPendingScan("order SF1234567890 picked");
        assertTrue(match.first);
        assertTrue(match.second > 0);
        assertFalse(ScanHeaderPlugin.matchPendingScan("order SF1234567890 picked").first);
    }

    @Test
    public void enableScanIsAnswered() {
        Object[] answer = new Object[1];
        engine.getDartExecutor().dispatchMethodCall("com.xunmeng.tms/scanHeader", "enableScan", false,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer[0] = code;
                    }

                    @Override
                    public void notImplemented() {
                        answer[0] = "notImplemented";
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, answer[0]);
    }

    @Test
    public void scannerIsTakenWhenAnotherPluginAttachedFirst() {
        // as FlutterMainActivity does: the battery plugin is added before the scan header plugin
        // (a subclass of it, so that no scan header plugin an earlier test left attached counts)
        engine.getPlugins().remove(ScanHeaderPlugin.class);
        engine.getPlugins().add(new FlutterBatteryPlugin());
        ShadowLog.clear();
        ScanHeaderPlugin plugin = new ScanHeaderPlugin() {};
        engine.getPlugins().add(plugin);
        engine.getPlugins().remove(plugin.getClass());
        engine.getPlugins().remove(FlutterBatteryPlugin.class);
        boolean firstAttach = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            firstAttach |= "onFirstPluginAttach".equals(item.msg);
        }
        assertTrue(firstAttach);
    }

    /** What the native side sent to Dart while action ran (the Flutter stand-in prints it). */
    private static String printedToDart(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        StringBuilder toDart = new StringBuilder();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("[to dart]")) {
                toDart.append(line).append('\n');
            }
        }
        return toDart.toString();
    }
}
