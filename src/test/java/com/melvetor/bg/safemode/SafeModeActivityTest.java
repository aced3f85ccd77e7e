package com.melvetor.bg.safemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvetor.bg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The safe-mode screen after the app's own start: below the second level it offers the reset,
 * shows the first-level hint and the build, and its log upload ends (no local xlog here).
 */
@RunWith(RobolectricTestRunner.class)
public class SafeModeActivityTest {

    @Test
    public void firstLevelOffersResetAndUploadsLog() {
        SafeModeActivity screen = Robolectric.buildActivity(SafeModeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.safe_mode_hint_level_one),
                ((TextView) screen.findViewById(R.id.tv_safe_mode_message)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_confirm).getVisibility());
        String version = ((TextView) screen.findViewById(R.id.tv_version)).getText().toString();
        assertTrue(version, version.startsWith("3.4.6(346)"));
        assertEquals(View.GONE, screen.findViewById(R.id.log_upload_progress).getVisibility());
    }
}
