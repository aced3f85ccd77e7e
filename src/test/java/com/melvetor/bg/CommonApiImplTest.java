package com.melvetor.bg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * Whether the device is a PDA: brands of the built-in list match any model (or the one model
 * listed), other devices do not.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonApiImplTest {

    @Test
    public void pdaDeviceByBrandAndModel() {
        CommonApi api = ModuleApi.get(CommonApi.class);
        ShadowBuild.setBrand("zebra");
        ShadowBuild.setModel("TC26");
        assertTrue(api.isPdaDevice());

        ShadowBuild.setBrand("JINGDONG");
        assertFalse(api.isPdaDevice());
        ShadowBuild.setModel("eDubDub W1");
        assertTrue(api.isPdaDevice());

        ShadowBuild.setBrand("Pixel");
        assertFalse(api.isPdaDevice());
    }
}
