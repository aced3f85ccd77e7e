package xmg.mobilebase.almighty.ai.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mmkv.MMKV;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import almighty.AlmightyInitializer;
import almighty.AlmightyStartReportTest;
import almighty.impl.AlmightyMMKVStorage;
import almighty.impl.EmptyMetricsListener;
import app.almighty.noop.NoopConfigSystem;
import app.almighty.noop.NoopFileSystem;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.almighty.ai.AiRequest;
import xmg.mobilebase.almighty.ai.session.AlmightySeriesSessionJni;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.arch.foundation.Foundation;

/**
 * Session creation on a set-up AI container for a model whose component is chosen by an A/B
 * experiment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlmightyAiModelManagerTest {

    /** A session that answers its set-up with the sub-component name it was given. */
    public static class RecordingSession extends AlmightySeriesSessionJni {
        @NonNull
        @Override
        public AlmightyAiStatus infer(@NonNull InferenceRequest request) {
            return new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR, request.getSubComponentName());
        }
    }

    @Before
    @After
    public void reset() {
        new AlmightyStartReportTest().resetContainer();
        AlmightyAiModelManager.clearModelConfigs();
        ReflectionHelpers.setStaticField(AlmightyAiModelManager.class, "needUpdateConfig", true);
    }

    @Test
    public void sessionGetsExperimentGroupIdAsSubComponentName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The model's files; the file system handed in below keeps every component there.
        Files.write(new File(app.getFilesDir(), "config.json").toPath(), "{}".getBytes());
        Foundation.init(app, () -> "device-1");
        MMKV.initialize(app.getFilesDir().getAbsolutePath() + "/mmkv", null);
        AlmightyInitializer.getInstance().init(app, new AlmightyMMKVStorage(MMKV.mmkvWithID("almighty_model")),
                new EmptyMetricsListener(), new NoopConfigSystem() {
                    @Override
                    public String getAbTestString(@NonNull String key, @Nullable String defVal) {
                        return "exp_face".equals(key) ? "{\"groupId\":\"g2\"}" : defVal;
                    }

                    @Override
                    public String getString(@NonNull String key, @Nullable String defVal) {
                        return "model_config".equals(key)
                                ? "{\"face_model\":{\"component\":\"face\",\"experimentKey\":\"exp_face\"}}" : defVal;
                    }
                }, new NoopFileSystem() {
                    @Override
                    public String getPath(@NonNull String modelName) {
                        return app.getFilesDir().getPath();
                    }
                });
        AlmightyAiModelManager.registerAiJni("face_model", RecordingSession.class);
        // No native AI library loads on the JVM: the session type counts as registered, and the
        // model config is not pushed to native code.
        ReflectionHelpers.<Set<String>>getStaticField(AlmightyAiModelManager.class, "registeredSessionTypes").add("face_model");
        ReflectionHelpers.setStaticField(AlmightyAiModelManager.class, "needUpdateConfig", false);

        AlmightyAiStatus status = AlmightyAiModelManager.createSession(AlmightyInstance.getHost(), app,
                AiRequest.build("face_model", 0, null, null, 0, AiMode.REALTIME, null)).getStatus();

        assertEquals("g2", status.msg);
    }
}
