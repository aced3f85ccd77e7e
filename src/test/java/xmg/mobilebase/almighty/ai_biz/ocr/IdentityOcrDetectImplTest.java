package xmg.mobilebase.almighty.ai_biz.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.tencent.mmkv.MMKV;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import almighty.AlmightyInitializer;
import almighty.AlmightyStartReportTest;
import almighty.ai.AiDetector;
import almighty.gray.BooleanCallback;
import almighty.gray.MessageCallback;
import almighty.impl.AlmightyMMKVStorage;
import almighty.impl.EmptyMetricsListener;
import almighty.module.ServiceRegistry;
import almighty.puppet.AlmightyPuppetImpl;
import app.entry.EntrySource;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.almighty.ai.AiRequest;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.bean.AlmightyCallback;
import xmg.mobilebase.almighty.bean.AlmightyCompleteCallback;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * Bank-card OCR set up on a started AI container whose detector hands back an OCR session: the
 * bank-card A/B config reaches that session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdentityOcrDetectImplTest {

    /** The OCR session the detector hands out; it keeps the config values set on it. */
    static final Map<String, Float> configValues = new HashMap<>();

    public static class ConfigSession extends OcrSessionJni {
        @Override
        public void setConfigValue(OcrType ocrType, String name, float value) {
            configValues.put(name, value);
        }
    }

    /** A detector whose model is ready: its init succeeds with a live session. */
    public static class ReadyDetector extends AiDetector {
        private final ConfigSession session = new ConfigSession();

        @Override
        public void initialize(@NonNull Context context, @NonNull AiRequest request, @Nullable AlmightyCallback<AlmightyAiStatus> callback) {
        }

        @Override
        public void initializeAsync(@NonNull Context context, @NonNull AiRequest request, @NonNull AlmightyCompleteCallback<AlmightyAiStatus> callback) {
            callback.callback(new AlmightyAiStatus(AlmightyAiCode.SUCCESS));
        }

        @Override
        public void detect(@NonNull ServiceRegistry registry, @NonNull AlmightyCallback<EntrySource> callback) {
        }

        @NonNull
        @Override
        public ExecutorService getExecutor() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void release() {
        }

        @Nullable
        @Override
        public AlmightyAiJni getAiJni() {
            return session;
        }
    }

    /** A fresh process for the container, as AlmightyStartReportTest gives it. */
    @Before
    @After
    public void resetContainer() {
        new AlmightyStartReportTest().resetContainer();
        configValues.clear();
    }

    @Test
    public void bankCardInitAppliesAbConfigToSession() {
        Application app = RuntimeEnvironment.getApplication();
        Foundation.init(app, () -> "device-1");
        MMKV.initialize(app.getFilesDir().getAbsolutePath() + "/mmkv", null);
        AiDetector.register(ReadyDetector.class);
        assertTrue(AlmightyInitializer.getInstance().init(app, new AlmightyMMKVStorage(MMKV.mmkvWithID("almighty_ocr")),
                new EmptyMetricsListener(), new AlmightyConfigSystem() {
                    @Override
                    public boolean isHitTest(@NonNull String abTestKey, boolean defaultValue) {
                        return defaultValue;
                    }

                    @Nullable
                    @Override
                    public String getAbTestString(@NonNull String abTestKey, @Nullable String defaultValue) {
                        return "Android.almighty.bankcard_blur".equals(abTestKey) ? "{\"blur_thresh\":0.5}" : defaultValue;
                    }

                    @Nullable
                    @Override
                    public String getString(@NonNull String key, @Nullable String defaultValue) {
                        return defaultValue;
                    }

                    @Nullable
                    @Override
                    public String getString(@NonNull String group, @NonNull String key, @Nullable String defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public void addObserver(@NonNull String key, @NonNull MessageCallback callback) {
                    }

                    @Override
                    public void addListener(@NonNull String group, @NonNull BooleanCallback listener) {
                    }
                }, null));
        assertTrue(AlmightyPuppetImpl.getInstance().ensureStarted());

        final AlmightyAiCode[] code = new AlmightyAiCode[1];
        new IdentityOcrDetectImpl(() -> true).detectWithParams(app, OcrType.BANK_CARD,
                AiRequest.build(null, 0, null, null, 0, AiMode.REALTIME, null),
                new AlmightyCompleteCallback<AlmightyAiCode>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void callback(@NonNull AlmightyAiCode value) {
                        code[0] = value;
                    }
                });
        assertEquals(AlmightyAiCode.SUCCESS, code[0]);
        assertEquals(Float.valueOf(0.5f), configValues.get("blur_thresh"));
    }
}
