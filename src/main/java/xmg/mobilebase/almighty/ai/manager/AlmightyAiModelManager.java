/*
 * Resolves a request, given as a model id or a bare component name, to a model directory and its
 * config.json, then picks the JNI session class registered for the session type and builds a
 * session around it. Static registries map session types to JNI classes and processor ids to
 * processors; callers fill them through the register methods before any check or create call can
 * find a type. A model-config cache keyed by model id is filled lazily from the host's
 * "model_config" string, and each entry's real component name is resolved once from an optional
 * A/B experiment. checkModelAndGetSoList reports which native libraries a request needs and can
 * register them; createSession checks the model files and delegates to createInner, which
 * registers, infers and wraps the result in an AlmightySession. Native libraries for each session
 * type and processor are loaded once per process, tracked in two sets guarded by their own
 * monitors.
 */
package xmg.mobilebase.almighty.ai.manager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import almighty.util.FileUtils;
import almighty.util.ProcessUtils;
import almighty.util.StringUtils;

import almighty.ai.AiModel;
import almighty.ai.IdentifiedAiModel;
import almighty.ai.Releasable;
import almighty.host.AlmightyHost;
import init.Initializer;
import log.Logger;
import xmg.mobilebase.almighty.ai.AiRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.almighty.AlmightyInstance;
import xmg.mobilebase.ai.plugin.config.SessionConfig;
import xmg.mobilebase.ai.plugin.model.ModelConfigBean;
import xmg.mobilebase.ai.plugin.model.SessionConfigBean;
import xmg.mobilebase.almighty.ai.session.AlmightyCommonSessionJni;
import xmg.mobilebase.almighty.ai.session.AlmightySession;
import xmg.mobilebase.almighty.ai.session.AlmightySingleSessionJni;
import xmg.mobilebase.almighty.bean.AlmightyAiCode;
import xmg.mobilebase.almighty.bean.AlmightyAiResponse;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiMode;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiModelConfig;

/**
 * All state is static, so every caller in the process shares the registries and the model-config
 * cache.
 */
public class AlmightyAiModelManager {
    private static final String TAG = "Almighty.AlmightyAIModelManager";

    /**
     * Starts true so the first session that passes registration in createInner pushes the model
     * config to native code; it is read and cleared only under the class lock there, and nothing
     * here sets it back to true.
     */
    private static volatile boolean needUpdateConfig = true;

    /**
     * Mutable description of one resolved model: id (null on the component-name route), directory
     * path, component name, the request param, and the config.json text once
     * checkModelAndGetSoList has read it.
     */
    public static class ModelInfo {
        private String id;

        private String path;

        private String componentName;
        private String param;

        private String configJson;

        public ModelInfo() {
        }

        /**
         * Overwrites every field, including param and configJson, with the other instance's
         * values, nulls included, so a caller-supplied instance ends up mirroring the resolved
         * one.
         */
        public void copyFrom(ModelInfo other) {
            this.id = other.getId();
            this.path = other.getPath();
            this.componentName = other.getComponentName();
            this.param = other.getParam();
            this.configJson = other.getConfigJson();
        }

        public ModelInfo(String id, String path, String componentName) {
            this.id = id;
            this.path = path;
            this.componentName = componentName;
        }

        public String getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        public String getParam() {
            return param;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getConfigJson() {
            return configJson;
        }

        public void setComponentName(String componentName) {
            this.componentName = componentName;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setConfigJson(String configJson) {
            this.configJson = configJson;
        }

        @Override
        public String toString() {
            // configJson is left out of the string.
            return "ModelInfo{id='" + id + '\'' + "path='" + path + '\'' + ", componentName='" + componentName
                    + '\'' + ", param='" + param + '\'' + '}';
        }
    }

    /**
     * One entry of the "model_config" JSON: componentName and experimentKey come from
     * parseModelConfigs, while realComponentName, subComponentExperiment and subComponentName are
     * filled later by getRealComponent and modelPath by getModelInfo.
     */
    private static class CachedModelConfig {
        String modelId;

        String componentName;

        /**
         * Null means not yet resolved; getModelConfig calls getRealComponent only while it is
         * null, so after the first resolution the A/B value is not read again for this entry.
         */
        String realComponentName;

        String experimentKey;

        String subComponentExperiment;

        /**
         * Cached directory for realComponentName; downgradeModel recomputes it when the real
         * component name changes.
         */
        String modelPath;

        String subComponentName;
    }

    /**
     * Keyed by model id; filled and cleared in the synchronized methods below, so the class lock
     * orders reloads against lookups.
     */
    private static final Map<String, CachedModelConfig> modelConfigCache  = new ConcurrentHashMap<>();
    /**
     * Session type to JNI class; the first registration for a type wins and later ones are
     * rejected.
     */
    private static final Map<String, Class<? extends AlmightyAiJni>> aiJniClasses = new ConcurrentHashMap<>();

    /**
     * Processor id (from getId) to processor; duplicates keep the first one registered.
     */
    private static final Map<String, IdentifiedAiModel> processors = new ConcurrentHashMap<>();

    /**
     * Session types whose native library loaded and accepted the type; guarded by its own monitor
     * in registerSessionJni and never cleared here, so loading happens at most once per type per
     * process.
     */
    private static final Set<String> registeredSessionTypes = new HashSet<>();

    /**
     * Processor names already loaded and accepted; guarded by its own monitor in
     * registerBeanProcessors with the same once-per-process rule.
     */
    private static final Set<String> registeredProcessors = new HashSet<>();

    private static final Map<String, Integer> modelVersions = new ConcurrentHashMap<>();

    /**
     * Returns false and keeps the existing class when the session type is already taken.
     */
    public static boolean registerAiJni(@NonNull String sessionType, @NonNull Class<? extends AlmightyAiJni> clazz) {
        if (aiJniClasses.get(sessionType) != null) {
            Logger.warnf(TAG, "registerAiJnis, key:%s is exist, %s is not add into PluginAi", sessionType, clazz.getName());
            return false;
        }
        aiJniClasses.put(sessionType, clazz);
        return true;
    }

    /**
     * Returns how many entries were added; null classes and already-registered types are skipped.
     * Example: {a: A, b: null, c: C} with c already present adds only a and returns 1.
     */
    public static int registerAiJnis(@NonNull Map<String, Class<? extends AlmightyAiJni>> aiClasses) {
        int count = 0;
        for (String key : aiClasses.keySet()) {
            Class<? extends AlmightyAiJni> value = aiClasses.get(key);
            if (value == null) {
                continue;
            }
            if (aiJniClasses.get(key) != null) {
                Logger.warnf(TAG, "registerAiJnis, key:%s is exist, %s is not add into PluginAi", key, value.getName());
                continue;
            }
            aiJniClasses.put(key, value);
            count++;
        }
        return count;
    }

    /**
     * Keyed by each processor's getId; an id already present, including one seen earlier in the
     * same list, is skipped and not counted.
     */
    public static int registerProcessors(@NonNull List<IdentifiedAiModel> processors) {
        int count = 0;
        for (IdentifiedAiModel processor : processors) {
            if (AlmightyAiModelManager.processors.containsKey(processor.getId())) {
                continue;
            }
            AlmightyAiModelManager.processors.put(processor.getId(), processor);
            count++;
        }
        return count;
    }

    @Nullable
    private static synchronized CachedModelConfig getModelConfig(@Nullable String modelId, boolean needRealComponentName) {
        AlmightyHost host = AlmightyInstance.getHost();
        if (host == null) {
            return null;
        }
        // The cache refills only when wholly empty, so a model id added to the config later is not
        // seen until clearModelConfigs runs; a missing or entry-less config repeats the load on
        // every call.
        if (modelConfigCache.isEmpty()) {
            // 内存为空时从配置加载.
            String configString = getModelConfigString(host);
            Logger.infof(TAG, "getModelConfig, %s", configString);
            parseModelConfigs(host, configString);
        }
        if (StringUtils.isEmpty(modelId)) {
            return null;
        }
        CachedModelConfig modelConfig = modelConfigCache.get(modelId);
        if (needRealComponentName && modelConfig != null && modelConfig.realComponentName == null) {
            getRealComponent(host.getConfigSystem(), modelConfig);
        }
        return modelConfig;
    }

    @NonNull
    public static AlmightyAiStatus checkModelAndGetSoList(@NonNull Context context, @NonNull AiRequest request, @NonNull List<String> result, @Nullable ModelInfo modelInfo, boolean downloadIfNeed) {
        // 防止未初始化
        AlmightyHost host = AlmightyInstance.getHost();
        if (host == null) {
            return new AlmightyAiStatus(AlmightyAiCode.PLUGIN_AI_NOT_START);
        }
        // Compared below against the version in config.json; an older model fails with
        // CONFIG_MIN_VERSION_LIMIT.
        int minVersion = request.getMinVersion();
        String modelId = request.getModelId();
        String componentName = request.getComponentName();
        String path;
        if (StringUtils.isEmpty(modelId)) {
            // 没有 modelId 的情况
            if (StringUtils.isEmpty(componentName)) {
                // 没有 componentName 认为输入错了.
                return new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR);
            }
            // 有 componentName 走兼容逻辑: 直接用 componentName 对应的路径.
            path = host.getFileSystem().getPath(componentName);
            // A caller-supplied modelInfo keeps its id and other fields; only component name and
            // path are replaced.
            if (modelInfo == null){
                modelInfo = new ModelInfo(null, path, componentName);
            }
            else {
                modelInfo.setComponentName(componentName);
                modelInfo.setPath(path);
            }
            if (StringUtils.isEmpty(modelInfo.path)) {
                return new AlmightyAiStatus(AlmightyAiCode.MODEL_NOT_FOUND);
            }
            // A path that is known but whose directory is missing gives
            // DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED rather than MODEL_NOT_FOUND.
            if (!new File(modelInfo.path).exists()) {
                return new AlmightyAiStatus(AlmightyAiCode.DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED);
            }
        }
        else {
            // 有 modelId 的情况, 不关心 componentName.
            ModelInfo targetModelInfo = getModelInfo(host, modelId);
            if (targetModelInfo == null) {
                return new AlmightyAiStatus(AlmightyAiCode.MODEL_NOT_FOUND);
            }
            if (modelInfo == null){
                modelInfo = targetModelInfo;
            }
            else {
                modelInfo.copyFrom(targetModelInfo);
            }
            // The request is changed in place to carry the resolved real component name, which may
            // include an A/B suffix.
            request.setComponentName(modelInfo.componentName);
            // From here componentName holds the model id; it is used below only in log messages.
            componentName = modelId;
        }
        String sessionType;
        SessionConfigBean sessionParams = null;
        // Empty only on the model-id route when the cached entry has no component, which the else
        // branch treats as a session keyed by the model id alone.
        if (!StringUtils.isEmpty(modelInfo.componentName)) {
            // 应该是能正常读到 config.json.
            AlmightyFileSystem fileSystem = host.getFileSystem();
            // The component is blacklisted only while config.json is read and is removed right
            // after.
            List<String> blacklist = Collections.singletonList(modelInfo.componentName);
            fileSystem.addBlacklist(blacklist);
            String config = readConfigFile(modelInfo.path);
            fileSystem.removeBlacklist(blacklist);
            modelInfo.setConfigJson(config);
            if (StringUtils.isEmpty(config)) {
                Logger.warnf(TAG, "checkModelAndGetSoList, model config is null: %s, %s", modelInfo.path, componentName);
                return new AlmightyAiStatus(AlmightyAiCode.MODEL_NOT_FOUND);
            }
            sessionParams = host.getJsonConverter().fromJson(config, SessionConfigBean.class);
            if (sessionParams == null) {
                // 代码写到这里说明, 可能是模型 config 里的内容和 SessionConfigBean 里对不上.
                // 换成最简单的方式兼容: 只要 id version 正确就不影响使用.
                // 从老的纯组件 config 里获取一个最简语义.
                try {
                    JSONObject jsonObject = new JSONObject(config);
                    // getString throws when "id" is missing, leaving sessionParams null so the
                    // CONFIG_ERROR branch below is taken; a missing "version" gives 0. Example:
                    // {"id":"x"} yields id x, version 0, which fails any minVersion above 0.
                    String protocolId = jsonObject.getString("id");
                    int version = jsonObject.optInt("version");
                    sessionParams = new SessionConfigBean();
                    sessionParams.setId(protocolId);
                    sessionParams.setVersion(version);
                } catch (Exception e) {
                    Logger.e(TAG, "checkModel.parseJson", e);
                }
                if (sessionParams == null) {
                    Logger.warnf(TAG, "checkModelAndGetSoList, parse model config failed: %s, %s", modelInfo.path, componentName);
                    return new AlmightyAiStatus(AlmightyAiCode.CONFIG_ERROR, "parse config.json failed");
                }
            }
            if (!StringUtils.isEmpty(modelId) && !StringUtils.equals(modelId, sessionParams.getId())) {
                // 如果输入的时候有 modelId 但跟目录下的 config.json 对不上, 那么此目录是用来支持此 modelId 的.
                // 这个目录是用来运行 id 相关的 session.
                Logger.warnf(TAG, "param id:%s != config id:%s", modelId, sessionParams.getId());
                sessionParams.setId(modelId);
            }
            // Example: minVersion 3 with config version 2 returns CONFIG_MIN_VERSION_LIMIT; equal
            // versions pass.
            if (sessionParams.getVersion() < minVersion) {
                Logger.warnf(TAG, "checkModelAndGetSoList, version(%d) is less than min version(%d), %s", sessionParams.getVersion(), minVersion, componentName);
                return new AlmightyAiStatus(AlmightyAiCode.CONFIG_MIN_VERSION_LIMIT);
            }
            // An empty "type" falls back to the config id, which after the override above is the
            // requested model id whenever one was given.
            sessionType = sessionParams.getType();
            if (StringUtils.isEmpty(sessionType)) {
                sessionType = sessionParams.getId();
            }
        }
        else {
            // Reached only on the model-id route, since the component-name route always leaves a
            // non-empty component name.
            sessionType = modelId;
        }
        Class<? extends AlmightyAiJni> aiJniClass = aiJniClasses.get(sessionType);
        if (aiJniClass == null) {
            Logger.warnf(TAG, "checkModelAndGetSoList, unknown ai session type:%s", sessionType);
            return new AlmightyAiStatus(AlmightyAiCode.CONFIG_UNKNOWN_TYPE);
        }
        AlmightyAiJni aiJni;
        try {
            // Needs an accessible no-arg constructor; the instance is used here only for its
            // library name and for registration.
            aiJni = aiJniClass.newInstance();
        } catch (Exception e) {
            Logger.warnException(TAG, "checkModelAndGetSoList, AlmightyAiJni newInstance failed!", e);
            return new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, aiJniClass + " newInstance failed!");
        }
        String soName = aiJni.getName();
        if (!StringUtils.isEmpty(soName) && !result.contains(soName)) {
            result.add(soName);
        }
        // 看看有没有依赖的 processor.
        if (sessionParams != null) {
            List<ModelConfigBean> modelList = sessionParams.getModel();
            if (modelList != null) {
                Set<String> processors = new HashSet<>();
                for (ModelConfigBean modelConfigBean : modelList) {
                    String preprocessor = modelConfigBean.getPreprocessor();
                    if (!StringUtils.isEmpty(preprocessor)) {
                        processors.add(preprocessor);
                    }
                    String postprocessor = modelConfigBean.getPostprocessor();
                    if (!StringUtils.isEmpty(postprocessor)) {
                        processors.add(postprocessor);
                    }
                }
                if (!processors.isEmpty()) {
                    for (String processorName : processors) {
                        IdentifiedAiModel aiModel = AlmightyAiModelManager.processors.get(processorName);
                        // One unknown processor fails the whole check, and the names already added
                        // to result stay there.
                        if (aiModel == null) {
                            Logger.warnf(TAG, "checkModelAndGetSoList, unknown processor:%s", processorName);
                            return new AlmightyAiStatus(AlmightyAiCode.CONFIG_UNKNOWN_PROCESSOR);
                        }
                        soName = aiModel.getName();
                        if (!StringUtils.isEmpty(soName) && !result.contains(soName)) {
                            result.add(soName);
                        }
                    }
                }
            }
        }
        // Registration loads the libraries gathered above and may fail with SO_NOT_READY or
        // SESSION_REGISTER_ERROR; on failure result still holds the collected names.
        if (downloadIfNeed) {
            // 如果有则需要在 load 之前注册
            AlmightyAiStatus status = registerSession(host, modelId, sessionType, aiJni, sessionParams);
            if (status.code != AlmightyAiCode.SUCCESS) {
                return status;
            }
            // 注册成功则清除 result
            result.clear();
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    /**
     * Builds a session from a model id or, without one, from a component name: resolves ModelInfo,
     * checks the directory, refuses a component that is updating, and hands off to createInner.
     * Returns a status-only response on each failure.
     */
    public static AlmightyAiResponse<Releasable> createSession(@NonNull AlmightyHost host, @NonNull Context context, @NonNull AiRequest aiRequest) {
        String modelId = aiRequest.getModelId();
        String componentName = aiRequest.getComponentName();
        if (StringUtils.isEmpty(modelId) && StringUtils.isEmpty(componentName)) {
            Logger.warn(TAG, "create, modelId and componentName is empty");
            return AlmightyAiResponse.ofStatus(new AlmightyAiStatus(AlmightyAiCode.PARAM_ERROR, "model id is empty"));
        }
        // Used only to name the request in the log below.
        String id = StringUtils.isEmpty(modelId) ? componentName : modelId;
        // The process name is only checked for emptiness; an empty one stops creation with
        // UNKNOWN_ERROR.
        String processName = ProcessUtils.getCurrentProcessName(context);
        if (StringUtils.isEmpty(processName)) {
            Logger.warn(TAG, "createSession, currentProcess is empty");
            return AlmightyAiResponse.ofCode(AlmightyAiCode.UNKNOWN_ERROR);
        }
        AlmightyFileSystem fileSystem = host.getFileSystem();
        ModelInfo modelInfo;
        if (StringUtils.isEmpty(modelId)) {
            // 与通过 modelId 获取路径不同, 这里本身就是期望直接使用 componentName 去 load.
            modelInfo = new ModelInfo(null, fileSystem.getPath(componentName), componentName);
        }
        else {
            modelInfo = getModelInfo(host, modelId);
        }
        // Only the model-id route can give null here, when the id has no entry in the model
        // config.
        if (modelInfo == null) {
            Logger.warn(TAG, "createSession, get modelInfo failed!:" + id);
            return AlmightyAiResponse.ofCode(AlmightyAiCode.CONFIG_UNKNOWN_MODEL_ID);
        }
        // The request param travels to the JNI through ModelInfo.
        modelInfo.setParam(aiRequest.getParam());
        if (StringUtils.isEmpty(modelInfo.componentName) && StringUtils.isEmpty(modelInfo.path)) {
            // 只有 model id, 没有 component name, 作为一个单纯的业务.
            return createInner(context, host, modelInfo, aiRequest.getMinVersion(), aiRequest.getModelConfig(), null, aiRequest.getMode(), aiRequest.getSubComponentName(), aiRequest.getBusinessName());
        }
        else if (StringUtils.isEmpty(modelInfo.path)) {
            return AlmightyAiResponse.ofCode(AlmightyAiCode.MODEL_NOT_FOUND);
        }
        else if (!new File(modelInfo.path).exists()) {
            return AlmightyAiResponse.ofCode(AlmightyAiCode.DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED);
        }
        // The blacklist entry is added before the update check and held across createInner, then
        // removed on both the updating and the normal return.
        List<String> blacklist = Collections.singletonList(modelInfo.componentName);
        fileSystem.addBlacklist(blacklist);
        if (fileSystem.isUpdating(modelInfo.componentName)) {
            // 如果正在下载, 拦掉.
            fileSystem.removeBlacklist(blacklist);
            return AlmightyAiResponse.ofCode(AlmightyAiCode.MODEL_IS_UPDATING);
        }
        AlmightyAiResponse<Releasable> response = createInner(context, host, modelInfo, aiRequest.getMinVersion(), aiRequest.getModelConfig(), null, aiRequest.getMode(), aiRequest.getSubComponentName(), aiRequest.getBusinessName());
        fileSystem.removeBlacklist(blacklist);
        return response;
    }

    /**
     * Reads and checks config.json (skipped for a model id with no path or component), confirms a
     * model id is configured, picks and instantiates the JNI class, registers it and its
     * processors, pushes the model config once, runs infer and wraps the JNI in an
     * AlmightySession. experiments is passed through to the inference request; the shown callers
     * give null.
     */
    private static AlmightyAiResponse<Releasable> createInner(@NonNull Context context,
                                                              @NonNull AlmightyHost host, @NonNull ModelInfo modelInfo,
                                                              int minVersion, @Nullable AiModelConfig aiModelConfig,
                                                              @Nullable String experiments, @NonNull AiMode aiMode,
                                                              @Nullable String subComponentName, @NonNull String businessName) {
        @Nullable String configJson;
        @Nullable SessionConfigBean sessionParams = null;
        // Stays 0 for the no-session route, which also reaches infer with an empty configJson and
        // no SessionConfigBean.
        int version = 0;
        String realModelId = modelInfo.getId();
        String sessionType;
        if (StringUtils.isEmpty(modelInfo.path) && StringUtils.isEmpty(modelInfo.componentName)) {
            // 没有模型和组件, 当成纯, 无 session 业务模块. 业务接口就行 init 注册.
            sessionType = realModelId;
            configJson = "";
        }
        else {
            // 增加一层判断, 如果路径下不存在模型, 直接拦掉.
            configJson = readConfigFile(modelInfo.path);
            if (StringUtils.isEmpty(configJson)) {
                Logger.warnf(TAG, "createInner, readConfig failed! %s", modelInfo.path);
                return AlmightyAiResponse.ofCode(AlmightyAiCode.MODEL_INNER_FILE_NOT_EXIST);
            }
            // Unlike checkModelAndGetSoList there is no fallback to reading only id and version; a
            // config that does not map to SessionConfigBean fails with CONFIG_ERROR.
            sessionParams = host.getJsonConverter().fromJson(configJson, SessionConfigBean.class);
            if (sessionParams == null) {
                Logger.warn(TAG, "createInner, parse config error");
                return AlmightyAiResponse.ofStatus(new AlmightyAiStatus(AlmightyAiCode.CONFIG_ERROR, "parse config.json failed!"));
            }
            String modelId = modelInfo.id;
            if (!StringUtils.isEmpty(modelId) && !StringUtils.equals(modelId, sessionParams.getId())) {
                // 如果输入的时候有 modelId 但跟目录下的 config.json 对不上, 那么此目录是用来支持此 modelId 的.
                // 这个目录是用来运行 id 相关的 session.
                Logger.warnf(TAG, "param id:%s != config id:%s", modelId, sessionParams.getId());
                sessionParams.setId(modelId);
            }
            version = sessionParams.getVersion();
            if (version < minVersion) {
                Logger.warnf(TAG, "createInner, config version:%d, min version:%d", version, minVersion);
                return AlmightyAiResponse.ofCode(AlmightyAiCode.CONFIG_MIN_VERSION_LIMIT);
            }
            sessionType = sessionParams.getType();
            if (StringUtils.isEmpty(sessionType)) {
                // Falls back to the model id held by ModelInfo rather than to the config id.
                sessionType = modelInfo.id;
            }
        }
        // A given model id must have an entry in the cached model config even when a config file
        // was read.
        CachedModelConfig cachedModelConfig = getModelConfig(realModelId, false);
        if (cachedModelConfig == null && !StringUtils.isEmpty(realModelId)) {
            Logger.warnf(TAG, "createInner, checkAndFetchModelConfig failed, :%s", realModelId);
            return AlmightyAiResponse.ofCode(AlmightyAiCode.CONFIG_UNKNOWN_MODEL_ID);
        }
        Class<? extends AlmightyAiJni> aiJniClass = aiJniClasses.get(sessionType);
        if (aiJniClass == null) {
            Logger.warnf(TAG, "createInner, unknown ai session type:%s", sessionType);
            return AlmightyAiResponse.ofCode(AlmightyAiCode.CONFIG_UNKNOWN_TYPE);
        }
        AlmightyAiJni aiJni;
        try {
            aiJni = aiJniClass.newInstance();
        } catch (Exception e) {
            Logger.warnException(TAG, "createInner, AlmightyAiJni newInstance failed!", e);
            return AlmightyAiResponse.ofStatus(new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR, aiJniClass + " newInstance failed!"));
        }
        // Loads the JNI library once per session type and each processor once per name before any
        // inference.
        AlmightyAiStatus registerStatus = registerSession(host, realModelId, sessionType, aiJni, sessionParams);
        if (registerStatus.code != AlmightyAiCode.SUCCESS) {
            return AlmightyAiResponse.ofStatus(registerStatus);
        }
        Initializer.ensureInitialized();
        // The flag is cleared whatever applyModelConfig returns, so a failed apply is only logged
        // and not retried.
        synchronized (AlmightyAiModelManager.class) {
            if (needUpdateConfig) {
                logModelConfig(host);
                needUpdateConfig = false;
            }
        }
        // A caller-supplied name takes priority; the lookup returns "" when the model has no A/B
        // group.
        if (StringUtils.isEmpty(subComponentName)) {
            // The fallback is the groupId parsed from the model's A/B value.
            subComponentName = getSubComponentNameByModelId(realModelId);
        }
        // Any non-success status from infer is returned unchanged and no session is built.
        AlmightyAiStatus inferStatus = aiJni.infer(new AlmightyAiJni.InferenceRequest(modelInfo.path, modelInfo.componentName, realModelId, sessionType, version, configJson, minVersion, modelInfo.param, aiModelConfig, experiments, aiMode, subComponentName));
        if (inferStatus.code != AlmightyAiCode.SUCCESS) {
            return AlmightyAiResponse.ofStatus(inferStatus);
        }
        List<String> outputList = null;
        if (sessionParams != null) {
            outputList = sessionParams.getOutput();
            // Single-session JNIs need a non-empty "output" list in config.json; the no-session
            // route has no SessionConfigBean and skips this check.
            if (aiJni instanceof AlmightySingleSessionJni && (outputList == null || outputList.isEmpty())) {
                return AlmightyAiResponse.ofCode(AlmightyAiCode.CONFIG_OUTPUT_ERROR);
            }
        }
        SessionConfig sessionConfig = new SessionConfig(realModelId, subComponentName, version, outputList);
        // Construction may itself fail, so its status is checked before the session is handed out.
        AlmightySession almightySession = new AlmightySession(aiJni, sessionConfig, businessName);
        AlmightyAiStatus almightySessionStatus = almightySession.getStatus();
        if (almightySessionStatus.code != AlmightyAiCode.SUCCESS) {
            return AlmightyAiResponse.ofStatus(almightySessionStatus);
        }
        return AlmightyAiResponse.ofSuccess(almightySession);
    }

    /**
     * Drops a trailing ".pnn" from a cached real component name and repoints the model path at the
     * shorter name. Does nothing without a host, for an empty or uncached id, or when the name is
     * unresolved or lacks the suffix. Example: component "face" with group "pnn" gives real
     * "face.pnn"; afterwards real is "face" and the sub-component is "" because Math.max stops the
     * cut at 0.
     */
    public static synchronized void downgradeModel(@Nullable String modelId) {
        AlmightyHost host = AlmightyInstance.getHost();
        if (host == null) {
            return;
        }
        if (StringUtils.isEmpty(modelId)) {
            return;
        }
        CachedModelConfig modelConfig = modelConfigCache.get(modelId);
        if (modelConfig == null) {
            return;
        }
        if (modelConfig.realComponentName == null || !modelConfig.realComponentName.endsWith(".pnn")) {
            return;
        }
        Logger.warnf(TAG, "downgradeModel:%s", modelId);
        // Four characters is the length of ".pnn", checked just above.
        modelConfig.realComponentName = modelConfig.realComponentName.substring(0, modelConfig.realComponentName.length() - 4);
        if (modelConfig.subComponentName != null) {
            modelConfig.subComponentName = modelConfig.subComponentName.substring(0, Math.max(modelConfig.subComponentName.length() - 4, 0));
        }
        AlmightyFileSystem fileSystem = host.getFileSystem();
        modelConfig.modelPath = fileSystem.getPath(modelConfig.realComponentName);
    }

    @NonNull
    private static String getRealComponent(@NonNull AlmightyConfigSystem configSystem, @NonNull CachedModelConfig modelConfig) {
        if (modelConfig.realComponentName != null) {
            return modelConfig.realComponentName;
        }
        if (StringUtils.isEmpty(modelConfig.experimentKey)) {
            return modelConfig.realComponentName = modelConfig.componentName;
        }
        String subComponentExperiment = configSystem.getAbTestString(modelConfig.experimentKey, "");
        // Stored as read, before checking, so getSubComponentExperimentByModelId returns whatever
        // the A/B system gave for the key.
        modelConfig.subComponentExperiment = subComponentExperiment;
        if (StringUtils.isEmpty(subComponentExperiment)) {
            return modelConfig.realComponentName = modelConfig.componentName;
        }

        String subComponentName = parseSubComponentName(subComponentExperiment);
        if (subComponentName != null) {
            modelConfig.subComponentName = subComponentName;
            modelConfig.realComponentName = modelConfig.componentName + "." + subComponentName;
            Logger.infof(TAG, "getRealComponent: %s real component name is %s", modelConfig.modelId, modelConfig.realComponentName);
        } else {
            modelConfig.realComponentName = modelConfig.componentName;
        }


        return modelConfig.realComponentName;
    }

    @Nullable
    @WorkerThread
    public static String getComponentNameByModelId(@NonNull String modelId) {
        if (StringUtils.isEmpty(modelId)) {
            Logger.warn(TAG, "getComponentNameByModelId, model id is null");
            return null;
        }
        CachedModelConfig modelConfig = getModelConfig(modelId, true);
        if (modelConfig == null) {
            return null;
        }
        return modelConfig.realComponentName;
    }

    @NonNull
    @WorkerThread
    public static String getSubComponentNameByModelId(@NonNull String modelId) {
        if (StringUtils.isEmpty(modelId)) {
            return "";
        }
        CachedModelConfig modelConfig = getModelConfig(modelId, true);
        if (modelConfig == null) {
            return "";
        }
        return modelConfig.subComponentName != null ? modelConfig.subComponentName : "";
    }

    @Nullable
    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public static String getModelConfigString(@NonNull AlmightyHost host) {
        return host.getConfigSystem().getString("model_config", null);
    }

    /**
     * Builds a fresh ModelInfo from the cached entry. An empty real component gives empty path and
     * component, which createSession and createInner treat as a session with no model files. An
     * empty path is not cached, so it is looked up again next time.
     */
    private static ModelInfo getModelInfo(@NonNull AlmightyHost host, @NonNull String modelId) {
        CachedModelConfig modelConfig = getModelConfig(modelId, true);
        if (modelConfig == null) {
            Logger.warnf(TAG, "getModelInfo, can't get cacheConfig for model id %s", modelId);
            return null;
        }
        if (StringUtils.isEmpty(modelConfig.realComponentName)) {
            return new ModelInfo(modelId, "", "");
        }
        String path = modelConfig.modelPath;
        if (StringUtils.isEmpty(path)) {
            path = host.getFileSystem().getPath(modelConfig.realComponentName);
            if (!StringUtils.isEmpty(path)) {
                modelConfig.modelPath = path;
            }
        }
        return new ModelInfo(modelId, path, modelConfig.realComponentName);
    }

    @Nullable
    @WorkerThread
    public static synchronized String getSubComponentExperimentByModelId(@NonNull String modelId) {
        if (StringUtils.isEmpty(modelId)) {
            Logger.warn(TAG, "getSubComponentExperimentByModelId, model id is null");
            return null;
        }
        CachedModelConfig modelConfig = getModelConfig(modelId, true);
        if (modelConfig == null) {
            return null;
        }
        return modelConfig.subComponentExperiment;
    }

    @Nullable
    private static String parseSubComponentName(@NonNull String subComponentExperiment) {
        try {
            JSONObject object = new JSONObject(subComponentExperiment);
            String subComponentName = object.optString("groupId");
            if (!StringUtils.isEmpty(subComponentName)) {
                return subComponentName;
            }
            Logger.i(TAG, "getSubComponentName: lack sub component name.");
        } catch (JSONException e) {
            Logger.warnException(TAG, "getSubComponentName: parse sub component config failed.", e);
        }
        return null;
    }

    @NonNull
    private static AlmightyAiStatus initAiRegister(@NonNull Context context, @NonNull AlmightyHost host, @NonNull AiModel aiModel, @NonNull String sessionType) {
        String soName = aiModel.getName();
        if (!host.getSoLoader().exists(context, soName)) {
            Logger.warnf(TAG, "initAiRegister so(%s) not exist!", soName);
            return new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName);
        }
        if (!host.getSoLoader().load(soName)) {
            Logger.warnf(TAG, "initAiRegister load so(%s) failed!", soName);
            return new AlmightyAiStatus(AlmightyAiCode.SO_NOT_READY, soName);
        }
        boolean ret = aiModel.isSupported(sessionType);
        if (!ret) {
            return new AlmightyAiStatus(AlmightyAiCode.SESSION_REGISTER_ERROR);
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    /**
     * Sends the current "model_config" string to the common native session and only logs the
     * returned status.
     */
    private static void logModelConfig(@NonNull AlmightyHost host) {
        AlmightyAiStatus result = AlmightyCommonSessionJni.applyModelConfig(getModelConfigString(host));
        Logger.i(TAG, "AlmightyCommonSessionJni.updateModelConfig, " + result);
    }

    @NonNull
    @WorkerThread
    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public static List<String> parseModelConfigs(@NonNull AlmightyHost host, @Nullable String modelConfigsStr) {
        if (StringUtils.isEmpty(modelConfigsStr)) {
            return new ArrayList<>(0);
        }
        List<String> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(modelConfigsStr);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String modelId = keys.next();
                if (StringUtils.isEmpty(modelId)) {
                    continue;
                }
                JSONObject config = jsonObject.optJSONObject(modelId);
                if (config == null) {
                    continue;
                }
                String component = config.optString("component", "");
                String experimentKey = config.optString("experimentKey");
                list.add(component);
                CachedModelConfig cachedModelConfig;
                if ((cachedModelConfig = AlmightyAiModelManager.modelConfigCache.get(modelId)) == null) {
                    cachedModelConfig = new CachedModelConfig();
                    AlmightyAiModelManager.modelConfigCache.put(modelId, cachedModelConfig);
                }
                cachedModelConfig.modelId = modelId;
                cachedModelConfig.componentName = component;
                cachedModelConfig.experimentKey = experimentKey;
            }

        } catch (JSONException e) {
            // Entries parsed before the error stay cached and are returned.
            Logger.warnException(TAG, "modelConfigChangeListener parse json", e);
        }
        return list;
    }

    @Nullable
    private static String readConfigFile(@NonNull String modelPath) {
        if (StringUtils.isEmpty(modelPath)) {
            return null;
        }
        String configFilePath = "config.json";
        File modelDir = new File(modelPath);
        File configFile = new File(modelDir, configFilePath);
        if (!configFile.exists()) {
            Logger.warn(TAG, "getConfig config file not exist:" + configFile);
            return null;
        }
        return FileUtils.readFile(configFile.getAbsolutePath());
    }

    /**
     * Loads each distinct pre- and post-processor named by the model list, once per name per
     * process. Stops at the first unknown or failing processor; processors loaded before it stay
     * registered. Set order is unspecified, so which failure is reported can vary.
     */
    private static AlmightyAiStatus registerBeanProcessors(@NonNull Context context, @NonNull AlmightyHost host, @NonNull SessionConfigBean sessionConfigBean) {
        List<ModelConfigBean> modelList = sessionConfigBean.getModel();
        if (modelList != null) {
            Set<String> processors = new HashSet<>();
            for (ModelConfigBean modelConfigBean : modelList) {
                String preprocessor = modelConfigBean.getPreprocessor();
                if (!StringUtils.isEmpty(preprocessor)) {
                    processors.add(preprocessor);
                }
                String postprocessor = modelConfigBean.getPostprocessor();
                if (!StringUtils.isEmpty(postprocessor)) {
                    processors.add(postprocessor);
                }
            }
            if (!processors.isEmpty()) {
                synchronized (registeredProcessors) {
                    for (String processorName : processors) {
                        if (registeredProcessors.contains(processorName)) {
                            continue;
                        }
                        IdentifiedAiModel aiModel = AlmightyAiModelManager.processors.get(processorName);
                        if (aiModel == null) {
                            Logger.warnf(TAG, "createInner, unknown processor:%s", processorName);
                            return new AlmightyAiStatus(AlmightyAiCode.CONFIG_UNKNOWN_PROCESSOR);
                        }
                        AlmightyAiStatus initStatus = initAiRegister(context, host, aiModel, sessionConfigBean.getId());
                        if (initStatus.code != AlmightyAiCode.SUCCESS) {
                            Logger.warnf(TAG, "createInner, register processor:%s failed!", processorName);
                            return initStatus;
                        }
                        registeredProcessors.add(processorName);
                    }
                }
            }
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    /**
     * A session type is added to the set only after a successful load, so a failed type is tried
     * again on the next call.
     */
    private static AlmightyAiStatus registerSessionJni(@NonNull Context context, @NonNull AlmightyHost host, @NonNull String modelId, String sessionType, AlmightyAiJni aiJni) {
        synchronized (registeredSessionTypes) {
            if (!registeredSessionTypes.contains(sessionType)) {
                AlmightyAiStatus initStatus = initAiRegister(context, host, aiJni, modelId);
                if (initStatus.code != AlmightyAiCode.SUCCESS) {
                    Logger.warnf(TAG, "createInner, ai session type:%s, class name:%s register failed!", sessionType, aiJni.getClass().getName());
                    return initStatus;
                }
                registeredSessionTypes.add(sessionType);
            }
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    /**
     * The session JNI is registered before the processors; a null bean means no processors are
     * registered.
     */
    private static AlmightyAiStatus registerSession(@NonNull AlmightyHost host, @NonNull String modelId, @NonNull String sessionType, @NonNull AlmightyAiJni aiJni, @Nullable SessionConfigBean sessionConfigBean) {
        AlmightyAiStatus almightyAiStatus = registerSessionJni(host.getContext(), host, modelId, sessionType, aiJni);
        if (almightyAiStatus.code != AlmightyAiCode.SUCCESS) {
            return almightyAiStatus;
        }
        if (sessionConfigBean != null) {
            almightyAiStatus = registerBeanProcessors(host.getContext(), host, sessionConfigBean);
            if (almightyAiStatus.code != AlmightyAiCode.SUCCESS) {
                return almightyAiStatus;
            }
        }
        return new AlmightyAiStatus(AlmightyAiCode.SUCCESS);
    }

    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public static synchronized void clearModelConfigs() {
        AlmightyAiModelManager.modelConfigCache.clear();
    }

    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public static synchronized void initialize() {
    }
}
