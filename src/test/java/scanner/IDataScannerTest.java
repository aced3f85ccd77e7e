package scanner;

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
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.pdascan.ScanListener;
import com.melvetor.bg.pdascan.ScanResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDA build on an iData device: the app's start and each resume of the host screen switch the scanner's output to
 * broadcasts (BARCODEOUTPUT 1, pausing gives it back with 0), and the scanner's SCANRESULT
 * broadcast reaches the scan listeners with its "value".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IDataScannerTest {

    /** The manager and the PDA flavour are process-wide: a fresh manager, and the phone flavour back for others. */
    @Before
    @After
    public void tearDown() throws Exception {
        ModuleApi.register(CommonApi.class, new CommonApiImpl());
        Field instance = PdaScanManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static int lastOutputFlag() {
        int flag = -1;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BARCODEOUTPUT".equals(sent.getAction())) {
                flag = sent.getIntExtra("android.intent.action.BARCODEOUTPUT", -1);
            }
        }
        return flag;
    }

    @Test
    public void iDataBroadcastReachesTheScanListeners() {
        ShadowBuild.setBrand("iData");
        ModuleApi.register(CommonApi.class, new CommonApiImpl() {
            @Override
            public boolean isPdaCode() {
                return true;
            }
        });
        List<ScanResult> scans = new ArrayList<>();
        PdaScanManager manager = PdaScanManager.getInstance();
        // as the app's start does
        manager.init(RuntimeEnvironment.getApplication());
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onActivityResume(activity);
        assertEquals(1, lastOutputFlag());

        activity.sendBroadcast(new Intent("android.intent.action.SCANRESULT").putExtra("value", "JT0012345678"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        assertEquals("JT0012345678", scans.get(0).code);
        assertTrue(scans.get(0).success);

        manager.onActivityPause(activity);
        assertEquals(0, lastOutputFlag());
    }
}
