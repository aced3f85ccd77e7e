/*
 * Boots the AI container the way the app does. It then checks the service lookup, the AI service's
 * refusal to open sessions, the console activity, and the identity-card OCR detector built on that
 * service. MMKV is initialised before mmkvWithID opens the store handed to the initializer.
 * ensureStarted starts the instance, and after that getService finds the service by its interface.
 * The OCR result comes through a callback, so a latch waits for it.
 */
package xmg.mobilebase.almighty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.tencent.mmkv.MMKV;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import almighty.AlmightyInitializer;
import almighty.impl.AlmightyMMKVStorage;
import almighty.impl.EmptyMetricsListener;
import almighty.puppet.AlmightyPuppetImpl;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.almighty.ai.AiRequest;
import xmg.mobilebase.almighty.ai.service.AlmightyAiServiceImpl;
import xmg.mobilebase.almighty.ai_biz.ocr.IdentityOcrDetectImpl;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.console.ui.AlmightyMainActivity;
import xmg.mobilebase.almighty.service.ai.AlmightyAiService;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The AI container as the app sets it up (AlmightyInitializer, then the puppet's start on first
 * use): the AI plugin registers the AI service with the host's service manager, the service is
 * found by its interface, and without the native inference library it refuses sessions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlmightyAiServiceTest {

    @Test
    public void startRegistersAiServiceAndOcrReportsUnsupported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Foundation.init(app, () -> "device-1");
        // MMKV needs a root directory before any mmkvWithID call; it goes under the app's files
        // directory.
        MMKV.initialize(app.getFilesDir().getAbsolutePath() + "/mmkv", null);
        assertTrue(AlmightyInitializer.getInstance().init(app, new AlmightyMMKVStorage(MMKV.mmkvWithID("almighty_test")),
                new EmptyMetricsListener(), null, null));
        // The container is checked as started only after ensureStarted has returned true.
        assertTrue(AlmightyPuppetImpl.getInstance().ensureStarted());
        assertTrue(AlmightyInstance.isStarted());

        // Looked up by interface. The implementation class is checked next, and its client must be
        // the same host object the instance exposes.
        AlmightyAiService service = AlmightyInstance.getService(app, AlmightyAiService.class);
        assertTrue(service instanceof AlmightyAiServiceImpl);
        assertSame(AlmightyInstance.getHost(), ((AlmightyAiServiceImpl) service).getClient());
        assertEquals(app.getPackageName(), AlmightyInstance.getProcessName());

        // A real-time request for identity_card. Without the inference library it is refused with
        // SO_NOT_READY, and the message reads pnn.
        AlmightyAiStatus status = service.createSession(app,
                AiRequest.build("identity_card", 9, null, null, 0, AiMode.REALTIME, null), null);
        assertEquals(AlmightyAiCode.SO_NOT_READY, status.code);
        assertEquals("pnn", status.msg);

        // The console is created with type 1 and must not start finishing during create.
        AlmightyMainActivity console = Robolectric.buildActivity(AlmightyMainActivity.class,
                new Intent(app, AlmightyMainActivity.class).putExtra("type", 1)).create().get();
        assertFalse(console.isFinishing());

        // ID-card OCR on top of it: the detector the puppet registered asks the service, which
        // cannot load a model session here, so OCR is unsupported and its init reports failure.
        IdentityOcrDetectImpl ocr = new IdentityOcrDetectImpl(() -> true);
        assertFalse(ocr.isSupported(app, OcrType.IDENTITY));
        // A one-slot array and a latch carry the callback's code back to the test thread. The
        // 10-second await fails the test if no callback comes.
        final AlmightyAiCode[] code = new AlmightyAiCode[1];
        final CountDownLatch done = new CountDownLatch(1);
        ocr.detectWithParams(app, OcrType.IDENTITY, AiRequest.build(null, 0, null, null, 0, AiMode.REALTIME, null),
                new AlmightyCompleteCallback<AlmightyAiCode>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void callback(@NonNull AlmightyAiCode value) {
                        code[0] = value;
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The failed init comes back as UNKNOWN_ERROR, not as the session's SO_NOT_READY.
        assertEquals(AlmightyAiCode.UNKNOWN_ERROR, code[0]);
    }
}
