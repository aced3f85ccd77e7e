package app.ocr2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.phoneimpl.idcardocr.IdCardOcrActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.config6.AppContext;

/**
 * The ID-card pictures the OCR screen keeps: when the screen opens and more than 20 have piled
 * up, all of them are deleted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdCardOcrCacheTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
    }

    @Test
    public void openingOcrScreenClearsPiledUpCardPictures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        File dir = new File(app.getFilesDir(), "idCardOcr");
        dir.mkdirs();
        for (int i = 0; i < 21; i++) {
            new File(dir, "IdCard_" + i + ".png").createNewFile();
        }

        ActivityController<IdCardOcrActivity> screen = Robolectric.buildActivity(IdCardOcrActivity.class).setup();
        for (int i = 0; i < 200 && dir.list().length > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        screen.pause().stop().destroy();

        assertEquals(0, dir.list().length);
    }
}
