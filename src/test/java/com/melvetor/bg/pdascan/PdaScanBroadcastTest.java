package com.melvetor.bg.pdascan;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The PDA build on a Zebra device: while the host screen is resumed, the scanner's broadcast
 * reaches PdaScanManager, which has the Zebra backend read it and hands the code to its listeners;
 * after the pause no broadcast is taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PdaScanBroadcastTest {

    /**
     * The manager and the PDA flavour are process-wide: start from no manager, and put the phone
     * flavour back for others.
     */
    @Before
    @After
    public void forgetManager() throws Exception {
        ModuleApi.register(CommonApi.class, new CommonApiImpl());
        Field instance = PdaScanManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void zebraBroadcastReachesTheScanListenersWhileResumed() {
        ShadowBuild.setBrand("Zebra");
        // The PDA flavour of the app (the phone flavour's CommonApiImpl answers isPdaCode false).
        ModuleApi.register(CommonApi.class, new CommonApiImpl() {
            @Override
            public boolean isPdaCode() {
                return true;
            }
        });
        List<ScanResult> scans = new ArrayList<>();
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
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onActivityResume(activity);

        activity.sendBroadcast(new Intent(ScanReceiver.getScanAction())
                .putExtra("com.symbol.datawedge.data_string", "6901234567892")
                .putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-EAN13"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        assertEquals("6901234567892", scans.get(0).code);
        assertEquals("LABEL-TYPE-EAN13", scans.get(0).formatType);
        assertTrue(scans.get(0).success);

        manager.onActivityPause(activity);
        activity.sendBroadcast(new Intent(ScanReceiver.getScanAction())
                .putExtra("com.symbol.datawedge.data_string", "123"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans.size());
    }
}
