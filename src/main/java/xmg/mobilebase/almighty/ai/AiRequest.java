/*
 * Holds the inputs for creating an AI session and is made only through static factories. build
 * sets model id, minimum version, param, model path, scene, mode and device config. Both create
 * overloads call build and then add the experiment; the second also adds a config version and a
 * download priority. Setters change the model id, minimum version, component name, param and
 * experiment afterwards. modelName, subComponentName, businessName, params, configParam and async
 * have only getters.
 */
package xmg.mobilebase.almighty.ai;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;
import xmg.mobilebase.almighty.bean.AlmightyDownloadPriority;

/**
 * What an AI session is created from: the model id (or a component name), the lowest config
 * version accepted, the scene, mode, device config and the param and experiment handed to the
 * native session. The model manager fills in the component name and the experiment when the
 * caller left them empty.
 */
public class AiRequest {
    @Nullable
    private String modelId;
    @Nullable
    private String modelName;
    /**
     * Lowest config version accepted. build takes it from the caller, while the nine-argument
     * create always passes 0.
     */
    private int minVersion;
    @Nullable
    private String componentName;
    @Nullable
    private String subComponentName;
    @Nullable
    private String businessName;
    @Nullable
    private String param;
    @Nullable
    private List<String> params;
    @Nullable
    private String modelPath;
    @Nullable
    private String configParam;
    private int scene;
    /**
     * Set only by the nine-argument create; the other factories leave it 0.
     */
    private int version;
    @Nullable
    private String experiment;
    @Nullable
    private AiMode mode;
    @Nullable
    private AiModelConfig modelConfig;
    @Nullable
    private AlmightyDownloadPriority priority;
    /**
     * Neither a factory nor a setter in this class assigns it, so requests built here report false
     * from isAsync.
     */
    private boolean async;

    private AiRequest() {
    }

    /**
     * Base factory that every other factory calls first. Fields it doesn't set keep Java defaults:
     * null, 0 or false.
     */
    @NonNull
    public static AiRequest build(@Nullable String modelId, int minVersion, @Nullable String param, @Nullable String modelPath,
                                  int scene, @Nullable AiMode mode, @Nullable AiModelConfig modelConfig) {
        AiRequest request = new AiRequest();
        request.modelId = modelId;
        request.minVersion = minVersion;
        request.param = param;
        request.modelPath = modelPath;
        request.scene = scene;
        request.mode = mode;
        request.modelConfig = modelConfig;
        return request;
    }

    /**
     * The argument order differs from build: minVersion comes first and modelId second. No model
     * path is taken, so modelPath stays null.
     */
    @NonNull
    public static AiRequest create(int minVersion, @Nullable String modelId, @Nullable String param, int scene,
                                   @Nullable AiMode mode, @Nullable AiModelConfig modelConfig, @Nullable String experiment) {
        AiRequest request = build(modelId, minVersion, param, null, scene, mode, modelConfig);
        request.experiment = experiment;
        return request;
    }

    /**
     * Takes a model path, config version and download priority but no minimum version. Scene and
     * version are both ints in different positions, so call sites must keep the order straight.
     */
    @NonNull
    public static AiRequest create(@Nullable String modelId, int scene, @Nullable String param, @Nullable String modelPath,
                                   int version, @Nullable String experiment, @Nullable AiModelConfig modelConfig,
                                   @Nullable AiMode mode, @Nullable AlmightyDownloadPriority priority) {
        // minVersion is fixed at 0 here; a caller needing a limit calls setMinVersion afterwards.
        AiRequest request = build(modelId, 0, param, modelPath, scene, mode, modelConfig);
        request.version = version;
        request.experiment = experiment;
        request.priority = priority;
        return request;
    }

    @Nullable
    public String getModelId() {
        return modelId;
    }

    public void setModelId(@Nullable String modelId) {
        this.modelId = modelId;
    }

    @Nullable
    public String getModelName() {
        return modelName;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    @Nullable
    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(@Nullable String componentName) {
        this.componentName = componentName;
    }

    @Nullable
    public String getSubComponentName() {
        return subComponentName;
    }

    @Nullable
    public String getBusinessName() {
        return businessName;
    }

    @Nullable
    public String getParam() {
        return param;
    }

    public void setParam(@Nullable String param) {
        this.param = param;
    }

    /**
     * The libraries to load before the session is created; null for none.
     */
    @Nullable
    public List<String> getParams() {
        return params;
    }

    @Nullable
    public String getModelPath() {
        return modelPath;
    }

    @Nullable
    public String getConfigParam() {
        return configParam;
    }

    public int getScene() {
        return scene;
    }

    public int getVersion() {
        return version;
    }

    @Nullable
    public String getExperiment() {
        return experiment;
    }

    public void setExperiment(@Nullable String experiment) {
        this.experiment = experiment;
    }

    @Nullable
    public AiMode getMode() {
        return mode;
    }

    @Nullable
    public AiModelConfig getModelConfig() {
        return modelConfig;
    }

    @Nullable
    public AlmightyDownloadPriority getPriority() {
        return priority;
    }

    public boolean isAsync() {
        return async;
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out param, params, modelPath, configParam and modelConfig, so logging a request
        // does not print the param text or the model path.
        return "AiRequest{" +
                "modelId='" + modelId + '\'' +
                ", modelName='" + modelName + '\'' +
                ", minVersion=" + minVersion +
                ", componentName='" + componentName + '\'' +
                ", scene=" + scene +
                ", version=" + version +
                ", experiment='" + experiment + '\'' +
                ", mode=" + mode +
                ", priority=" + priority +
                '}';
    }
}
