/*
 * Extends AiModel with calls to list models, run a named model on int input and mask arrays, set a
 * threshold, run inference from a request or from a registry, and destroy. InferenceRequest
 * bundles inference parameters as package-visible fields with getters. ModelStats holds parallel
 * per-model arrays, and CustomStats adds one map per entry. Both stats constructors call resize,
 * so the arrays exist before any field is read, and the no-argument forms start at length zero.
 */
package xmg.mobilebase.almighty.service.ai;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import almighty.ai.AiModel;
import almighty.module.ServiceRegistry;

import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;

public interface AlmightyAiJni extends AiModel {

    void destroy();

    /**
     * Marked nullable, so callers cannot rely on an empty array when there are no models to list.
     */
    @Nullable
    String[] listModels();

    /**
     * Input and mask are separate int arrays, and the result is an untyped Object that may be
     * null, so callers must check it and cast it.
     */
    @Nullable
    Object run(@NonNull String modelName, @NonNull int[] input, @NonNull int[] mask);

    /**
     * @param threshold 阈值
     */
    void setThreshold(double threshold);

    /**
     * The result is never null, so an outcome is always reported as a status object.
     */
    @NonNull
    AlmightyAiStatus infer(@NonNull InferenceRequest request);

    @NonNull
    AlmightyAiStatus inferImage(@NonNull ServiceRegistry registry);

    /**
     * Holder for the parameters passed to infer(). Nothing is validated, so nulls and zero or
     * negative version values pass through unchanged.
     */
    class InferenceRequest {
        String  modelPath;
        String  componentName;
        String  modelId;
        String  sessionType;
        int     version;
        String  configJson;
        int     minVersion;
        String  param;
        AiModelConfig modelConfig;
        String  experiment;
        AiMode mode;
        String subComponentName;

        public InferenceRequest(String modelPath,
                                String componentName,
                                String modelId,
                                String sessionType,
                                int version,
                                String configJson,
                                int minVersion,
                                String param,
                                AiModelConfig modelConfig,
                                String experiment,
                                AiMode mode,
                                String subComponentName) {
            this.modelPath = modelPath;
            this.componentName = componentName;
            this.modelId = modelId;
            this.sessionType = sessionType;
            this.version = version;
            this.configJson = configJson;
            this.minVersion = minVersion;
            this.param = param;
            this.modelConfig = modelConfig;
            this.experiment = experiment;
            this.mode = mode;
            this.subComponentName = subComponentName;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getConfigJson() {
            return configJson;
        }

        public String getModelPath() {
            return modelPath;
        }

        public String getSubComponentName() {
            return subComponentName;
        }

        public int getMinVersion() {
            return minVersion;
        }

        public AiMode getMode() {
            return mode;
        }

        public AiModelConfig getModelConfig() {
            return modelConfig;
        }

        public String getModelId() {
            return modelId;
        }

        public int getVersion() {
            return version;
        }

        public String getParam() {
            return param;
        }

        public String getExperiment() {
            return experiment;
        }

        public String getSessionType() {
            return sessionType;
        }
    }

    class ModelStats {
        /**
         * Index i in every array describes the same model, and resize keeps all five arrays the
         * same length.
         */
        public String[] modelIds;
        public float[] avgTimes;
        public float[] threadAvgTimes;
        public int[] counts;
        public int[] timeoutCounts;

        public ModelStats() {
            // Delegates to the sized constructor, so the arrays exist with length zero rather than
            // being null.
            this(0);
        }

        /**
         * Replaces all five arrays with new zero-filled ones and discards earlier contents; a
         * negative size throws NegativeArraySizeException.
         */
        public void resize(int size) {
            modelIds = new String[size];
            avgTimes = new float[size];
            threadAvgTimes = new float[size];
            counts = new int[size];
            timeoutCounts = new int[size];
        }

        public ModelStats(int size) {
            resize(size);
        }
    }

    class CustomStats extends ModelStats {
        /**
         * Must stay without an initializer: the super constructor already calls the overridden
         * resize, and an initializer would run after that call and overwrite the array it built.
         */
        public HashMap<String, Object>[] maps;

        public CustomStats() {
            // Through ModelStats() this reaches resize(0), which dispatches to the override below,
            // so maps becomes an empty array, not null.
            super();
        }

        @Override
        public void resize(int size) {
            super.resize(size);
            // Created as a raw array because Java cannot create generic arrays directly, and every
            // slot is then filled so no entry is null.
            maps = new HashMap[size];
            for (int i = 0; i < size; i++) {
                maps[i] = new HashMap<>();
            }
        }

        public CustomStats(int size) {
            super(size);
        }
    }
}
