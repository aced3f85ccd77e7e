/*
 * Holds a session's model id, sub-bundle experiment string, model version and output name list.
 * All four are set once in the constructor and read through getters only. There are no setters,
 * but the output list is stored and returned as given, so the caller and this object share the
 * same list.
 */
package xmg.mobilebase.ai.plugin.config;

import java.util.List;

public class SessionConfig {

    private String modelId;

    private String subBundleExperiment;

    private int modelVersion;

    private List<String> outputNames;

    public SessionConfig(String modelId, String subBundleExperiment, int modelVersion, List<String> outputNames) {
        this.modelId = modelId;
        this.subBundleExperiment = subBundleExperiment;
        this.modelVersion = modelVersion;
        this.outputNames = outputNames;
    }

    public String getModelId() {
        return modelId;
    }

    public int getModelVersion() {
        return modelVersion;
    }

    public List<String> getOutputNames() {
        return outputNames;
    }

    public String getSubBundleExperiment() {
        return subBundleExperiment;
    }
}
