package xmg.mobilebase.almighty.ai.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import almighty.AlmightyStartReportTest;
import almighty.client.AlmightyClientManager;
import almighty.gray.BooleanCallback;
import almighty.gray.MessageCallback;
import almighty.host.AlmightyHost;
import app.almighty3.AlmightyServiceManager;
import app.json.JsonConverter;
import soloader.SoLibraryLoader;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.almighty.ai.AiRequest;
import xmg.mobilebase.almighty.ai.session.AlmightyCommonSessionJni;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.file.listener.AlmightyFileDownloadListener;
import xmg.mobilebase.almighty.report.AlmightyReporter;

/**
 * Session creation for a model whose component is chosen by an A/B experiment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlmightyAiModelManagerTest {

    /** The sub-component name the last inference request carried. */
    static String inferredSubComponent;

    public static class RecordingSession extends AlmightyCommonSessionJni {
        @Override
        public boolean isSupported(@NonNull String name) {
            return true;
        }

        @NonNull
        @Override
        public AlmightyAiStatus infer(@NonNull InferenceRequest request) {
            inferredSubComponent = request.getSubComponentName();
            return new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR);
        }
    }

    @Before
    @After
    public void reset() {
        new AlmightyStartReportTest().resetContainer();
        AlmightyAiModelManager.clearModelConfigs();
        ReflectionHelpers.setStaticField(AlmightyAiModelManager.class, "needUpdateConfig", true);
        inferredSubComponent = null;
    }

    @Test
    public void sessionGetsExperimentGroupIdAsSubComponentName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File modelDir = new File(app.getFilesDir(), "face.g2");
        modelDir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(modelDir, "config.json"))) {
            writer.write("{\"id\":\"face_model\",\"version\":1,\"type\":\"face_session_43\"}");
        }
        AlmightyAiModelManager.registerAiJni("face_session_43", RecordingSession.class);
        ReflectionHelpers.setStaticField(AlmightyAiModelManager.class, "needUpdateConfig", false);
        AlmightyHost host = new AlmightyHost() {
            @Override
            public void setup() {
            }

            @Override
            public boolean start() {
                return true;
            }

            @NonNull
            @Override
            public JsonConverter getJsonConverter() {
                return JsonConverter.getInstance();
            }

            @NonNull
            @Override
            public AlmightyConfigSystem getConfigSystem() {
                return new AlmightyConfigSystem() {
                    @Override
                    public boolean isHitTest(@NonNull String abTestKey, boolean defaultValue) {
                        return defaultValue;
                    }

                    @Nullable
                    @Override
                    public String getAbTestString(@NonNull String abTestKey, @Nullable String defaultValue) {
                        return "exp_face".equals(abTestKey) ? "{\"groupId\":\"g2\"}" : defaultValue;
                    }

                    @Nullable
                    @Override
                    public String getString(@NonNull String key, @Nullable String defaultValue) {
                        return "model_config".equals(key)
                                ? "{\"face_model\":{\"component\":\"face\",\"experimentKey\":\"exp_face\"}}" : defaultValue;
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
                };
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @NonNull
            @Override
            public AlmightyFileSystem getFileSystem() {
                return new AlmightyFileSystem() {
                    @Override
                    public void addBlacklist(@NonNull List<String> fileNames) {
                    }

                    @Override
                    public void download(@NonNull List<String> modelNames, @Nullable AlmightyFileDownloadListener downloadListener, boolean deleteUnuseFile, @Nullable String requestId) {
                    }

                    @Override
                    public void downloadBatch(@NonNull List<String> modelNames, @Nullable AlmightyFileDownloadListener downloadListener, boolean deleteUnuseFile, @Nullable String requestId) {
                    }

                    @Override
                    public void downloadSingle(@NonNull String modelName, @Nullable AlmightyFileDownloadListener downloadListener) {
                    }

                    @Nullable
                    @Override
                    public String getPath(@NonNull String modelName) {
                        return new File(app.getFilesDir(), modelName).getAbsolutePath();
                    }

                    @Nullable
                    @Override
                    public String getVersion(@NonNull String modelName) {
                        return null;
                    }

                    @Override
                    public boolean isUpdating(@NonNull String modelName) {
                        return false;
                    }

                    @Override
                    public void removeBlacklist(@NonNull List<String> fileNames) {
                    }
                };
            }

            @NonNull
            @Override
            public AlmightyReporter getReporter() {
                return null;
            }

            @NonNull
            @Override
            public AlmightyServiceManager getServiceManager() {
                return null;
            }

            @NonNull
            @Override
            public Context getContext() {
                return app;
            }

            @NonNull
            @Override
            public SoLibraryLoader getSoLoader() {
                return new SoLibraryLoader() {
                    @Override
                    public boolean exists(@NonNull Context context, @NonNull String name) {
                        return true;
                    }

                    @Override
                    public synchronized boolean load(@NonNull String name) {
                        return true;
                    }
                };
            }
        };
        ReflectionHelpers.setStaticField(AlmightyClientManager.class, "client", host);

        AlmightyAiModelManager.createSession(host, app, AiRequest.build("face_model", 0, null, null, 0, AiMode.REALTIME, null));

        assertEquals("g2", inferredSubComponent);
    }
}
