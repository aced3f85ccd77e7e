package com.melvetor.bg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's resources as aapt made them: the first commit's ids stay pinned. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    @Test
    public void layoutInflatesByItsPinnedIdAndStringsResolve() {
        Application app = RuntimeEnvironment.getApplication();
        // R$layout.layout_dialog_init_permission of the first commit, as NoticeDialog inflates it by number
        View view = LayoutInflater.from(app).inflate(2131492935, null);
        assertNotNull(view.findViewById(2131296480));
        assertEquals("layout_dialog_init_permission", app.getResources().getResourceEntryName(2131492935));
        assertEquals(app.getString(R.string.app_name), app.getString(0x7f110028));
    }
}
