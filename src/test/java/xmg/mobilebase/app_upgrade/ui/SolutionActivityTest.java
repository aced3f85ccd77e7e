/*
 * Drives the upgrade help page through Robolectric. The activity is built and set up, and its view
 * tree is walked to collect each view with a click listener. The last TextView and last ImageView
 * found stand for the button and the back icon. Clicking each one is then checked against the
 * started intent and the activity's finishing state.
 */
package xmg.mobilebase.app_upgrade.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade-failure help page: its one button opens this app's "install unknown apps" setting,
 * and the title bar's back icon closes the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SolutionActivityTest {

    @Test
    public void buttonOpensUnknownSourcesSettingAndBackCloses() {
        ActivityController<SolutionActivity> controller = Robolectric.buildActivity(SolutionActivity.class).setup();
        SolutionActivity activity = controller.get();
        List<View> clickable = new ArrayList<>();
        // Starting from the decor view takes in the whole window, title bar included.
        collectClickable(activity.getWindow().getDecorView(), clickable);

        TextView button = null;
        ImageView back = null;
        for (View v : clickable) {
            // Later matches overwrite earlier ones, so if several clickable TextViews exist, the
            // last one in depth-first order is taken.
            if (v instanceof TextView) button = (TextView) v;
            if (v instanceof ImageView) back = (ImageView) v;
        }
        assertNotNull(button);
        assertNotNull(back);

        button.performClick();
        // The shadow records the intent the click started; if none was started this is null, and
        // the next line fails.
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started.getAction());
        // The data must be a package URI naming this app, e.g. "package:" followed by the
        // application's package name.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());

        back.performClick();
        assertTrue(activity.isFinishing());
    }

    private static void collectClickable(View view, List<View> out) {
        // Visits the parent before its children, so the list is in depth-first preorder.
        if (view.hasOnClickListeners()) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectClickable(group.getChildAt(i), out);
        }
    }
}
