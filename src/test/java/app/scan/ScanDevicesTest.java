package app.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melvetor.bg.CommonApiImpl;
import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanListener;
import com.melvetor.bg.pdascan.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.config6.AppContext;

/**
 * The PDA scan job on two of this part's devices: PdaScanManager picks the device's scanner, the
 * scanner's decode broadcast reaches the listeners with the code. A plain Sunmi handheld sends its
 * own action with the code in "data"; a Brivavio handheld without the PDA decoder is first told,
 * when a screen resumes, to broadcast its codes under the generic decode action in "scannerdata".
 * A Jingdong handheld (where the remote switch allows it) puts its codes out only while a screen is
 * resumed and sends them under its own action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanDevicesTest {
    private final List<ScanResult> scans = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // a screen of an earlier test may have made the (phone flavour) manager
        forgetManager();
        // The PDA flavour of the app (the phone flavour's CommonApiImpl answers isPdaCode false).
        ModuleApi.register(CommonApi.class, new CommonApiImpl() {
            @Override
            public boolean isPdaCode() {
                return true;
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.setApplication(activity.getApplication());
    }

    /** The manager and the PDA flavour are process-wide: put the phone flavour back for others. */
    @After
    public void tearDown() throws Exception {
        ModuleApi.register(CommonApi.class, new CommonApiImpl());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ModuleApi.class, "registered")).remove(RemoteConfigApi.class);
        forgetManager();
    }

    private static void forgetManager() throws Exception {
        Field instance = PdaScanManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void sunmiHandheldCodeReachesListeners() {
        ShadowBuild.setBrand("SUNMI");
        PdaScanManager manager = startManager();

        activity.sendBroadcast(new Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "SF1234567890"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        assertEquals("SF1234567890", scans.get(0).code);
        assertTrue(scans.get(0).success);
        manager.onActivityPause(activity);
    }

    @Test
    public void brivavioHandheldIsSetUpThenItsCodeReachesListeners() {
        ShadowBuild.setBrand("Brivavio");
        PdaScanManager manager = startManager();

        Intent settings = null;
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if ("com.android.scanner.service_settings".equals(sent.getAction())) {
                settings = sent;
            }
        }
        assertEquals("android.intent.ACTION_DECODE_DATA", settings.getStringExtra("action_barcode_broadcast"));
        assertEquals("scannerdata", settings.getStringExtra("key_barcode_broadcast"));

        activity.sendBroadcast(new Intent("android.intent.ACTION_DECODE_DATA").putExtra("scannerdata", "6901234567892"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        assertEquals("6901234567892", scans.get(0).code);
        manager.onActivityPause(activity);
    }

    @Test
    public void jingdongHandheldOutputsWhileResumedAndItsCodeReachesListeners() {
        ShadowBuild.setBrand("Jingdong");
        // The Jingdong scanner is used only where the remote switch allows it.
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(
                RemoteConfigApi.class.getClassLoader(), new Class<?>[]{RemoteConfigApi.class},
                (proxy, method, args) -> "isFlowControl".equals(method.getName())
                        ? "scanXchengJingdongDevice".equals(args[0]) || (Boolean) args[1] : args[1]));
        PdaScanManager.getInstance().init(activity.getApplication());
        PdaScanManager manager = startManager();

        activity.sendBroadcast(new Intent("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
                .putExtra("EXTRA_BARCODE_DECODING_DATA", "JD0012345678"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans.size());
        assertEquals("JD0012345678", scans.get(0).code);

        manager.onActivityPause(activity);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent output = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BARCODEOUTPUT", output.getAction());
        assertEquals(0, output.getIntExtra("android.intent.action.BARCODEOUTPUT", -1));
    }

    private PdaScanManager startManager() {
        PdaScanManager manager = PdaScanManager.getInstance();
        manager.addListener(new ScanListener() {
            @Override
            public void onScanWithImage(ScanResult res) {
                scans.add(res);
            }

            @Override
            public void onScanWithoutImage(ScanResult res) {
                scans.add(res);
            }
        });
        manager.onActivityResume(activity);
        return manager;
    }
}
