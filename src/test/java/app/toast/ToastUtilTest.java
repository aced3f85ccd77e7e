package app.toast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Process;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.config6.AppContext;
import com.melvetor.bg.R;

/**
 * The app's toasts: while the app is in the foreground a message shows in the app's toast
 * layout, centred, long when asked; in the background (or with no text) nothing is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToastUtilTest {

    private static void setImportance(Application app, int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    @Test
    public void foregroundMessagesShowBackgroundOnesDoNot() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);

        setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        ToastUtil.showToast("hidden");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());

        setImportance(app, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        ToastUtil.showToast("");
        ToastUtil.showLongToast("Saved");
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Saved", ((TextView) toast.getView().findViewById(R.id.tv_toast_content)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        assertEquals(17, toast.getGravity());
    }
}
