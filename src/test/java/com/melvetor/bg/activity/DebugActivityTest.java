package com.melvetor.bg.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvetor.bg.R;
import com.melvetor.bg.api.DebugApi;
import com.melvetor.bg.debug.activity.PmmTestActivity;
import com.melvetor.bg.debug.request.AppInfoTestActivity;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.safemode.SafeModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.debug.DebugHelper;

/**
 * The debug hub under the app's own start: its buttons open the test screens, submit the feature
 * environment (as DebugApi then reports it) and upload the local log.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void hubOpensTestScreens() {
        DebugActivity hub = Robolectric.buildActivity(DebugActivity.class).setup().get();
        int[] buttons = {R.id.pmm_test, R.id.location, R.id.keepalive_guide, R.id.safemode_settings,
                R.id.step_counter, R.id.btn_app_info};
        Class<?>[] screens = {PmmTestActivity.class, TestLocationActivity.class, KeepAliveCheckActivity.class,
                SafeModeActivity.class, TestStepCounterActivity.class, AppInfoTestActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(hub).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void envIsSubmittedWithPrefixAndLogUploadEnds() {
        DebugActivity hub = Robolectric.buildActivity(DebugActivity.class).setup().get();
        ((EditText) hub.findViewById(R.id.env_edit)).setText(" feature1 ");
        hub.findViewById(R.id.env_submit_btn).performClick();
        assertEquals("bg-feature1", ModuleApi.get(DebugApi.class).getFeatureHeaderValue());
        ((EditText) hub.findViewById(R.id.env_edit)).setText("a\nb");
        hub.findViewById(R.id.env_submit_btn).performClick();
        assertEquals("bg-feature1", DebugHelper.getFeatureHeaderValue());
        hub.findViewById(R.id.env_reset_btn).performClick();
        assertEquals("", DebugHelper.getFeatureHeaderValue());

        hub.findViewById(R.id.upload_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, hub.findViewById(R.id.prgoress).getVisibility());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content);
        assertEquals("upload failed", toast.getText().toString());
    }
}
