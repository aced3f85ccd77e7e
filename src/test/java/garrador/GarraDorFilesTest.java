package garrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melvetor.bg.phoneimpl.face_recognition.garrador.GarraDorActivity;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorAction;
import com.melvetor.bg.phoneimpl.face_recognition.garrador.model.GarraDorReq;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.config6.AppContext;

/**
 * The liveness check's result files (GarraDorFiles, under files/live_detect/live_detect_result):
 * a new check page empties the folder, so the photos it hands back are only those of its own run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarraDorFilesTest {

    @Test
    public void newCheckPageClearsEarlierResults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File earlier = GarraDorFiles.createResultDir(app, "sign_LIVE");
        assertTrue(new File(earlier, "face_0.jpg").createNewFile());
        ArrayList<String> before = GarraDorFiles.listDetectResults(app);
        assertEquals(1, before.size());

        GarraDorReq req = new GarraDorReq();
        req.setBizType("sign");
        req.setPicCount(1);
        req.setActions(Collections.singletonList(new GarraDorAction(1, "")));
        ActivityController<GarraDorActivity> page = Robolectric.buildActivity(GarraDorActivity.class,
                new Intent(app, GarraDorActivity.class).putExtra("req", req)).setup();
        for (int i = 0; i < 250 && earlier.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertFalse(earlier.exists());
        assertTrue(GarraDorFiles.getResultDir(app).isDirectory());
        assertTrue(GarraDorFiles.listDetectResults(app).isEmpty());
        page.pause().stop().destroy();
    }
}
