/*
 * Mutable holder for one model's configuration. It carries identity, type and version fields, a
 * run-process choice, input and output layer descriptions, four optional converter stages, a
 * free-form param string, and md5 and length maps keyed by string. Every field has a plain getter
 * and setter with no checks and no copying, so arrays and maps are shared with whoever set them.
 * toString prints array contents through Arrays.toString.
 */
package xmg.mobilebase.ai.plugin.model;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Map;

import xmg.mobilebase.ai.interfaces.service.ai.config.AiConverterConfig;
import xmg.mobilebase.ai.interfaces.service.ai.config.AiLayerConfig;

public class ModelConfig {

    /**
     * Values for runProcess. A config that never sets runProcess holds 0, which equals
     * PROCESS_CURRENT.
     */
    public static final int PROCESS_CURRENT = 0;
    public static final int PROCESS_FRAMEWORK = 1;

    private String id;
    private int type;
    private int modelType;
    private int version;
    private long timestamp;
    private int runProcess;
    /**
     * Defaults to true, unlike the other fields, which default to zero or null.
     */
    private boolean lite = true;
    private AiLayerConfig[] input;
    private AiLayerConfig[] output;
    /**
     * The four converter stages are the only fields whose getters are marked Nullable; any of them
     * may be absent.
     */
    private AiConverterConfig[] inputPreconverter;
    private AiConverterConfig[] inputPostconverter;
    private AiConverterConfig[] outputPreconverter;
    private AiConverterConfig[] outputPostconverter;
    private String param;
    /**
     * md5 and length are separate maps, and nothing here checks that they share keys.
     */
    private Map<String, String> md5;
    private Map<String, Integer> length;

    public String getId() {
        return id;
    }

    /**
     * Returns the stored array itself, so a caller's changes to its elements change this config.
     */
    public AiLayerConfig[] getInput() {
        return input;
    }

    @Nullable
    public AiConverterConfig[] getInputPostconverter() {
        return inputPostconverter;
    }

    @Nullable
    public AiConverterConfig[] getInputPreconverter() {
        return inputPreconverter;
    }

    /**
     * Null when setLength was never called.
     */
    public Map<String, Integer> getLength() {
        return length;
    }

    public Map<String, String> getMd5() {
        return md5;
    }

    public int getModelType() {
        return modelType;
    }

    public AiLayerConfig[] getOutput() {
        return output;
    }

    @Nullable
    public AiConverterConfig[] getOutputPostconverter() {
        return outputPostconverter;
    }

    @Nullable
    public AiConverterConfig[] getOutputPreconverter() {
        return outputPreconverter;
    }

    public String getParam() {
        return param;
    }

    public int getRunProcess() {
        return runProcess;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public boolean isLite() {
        return lite;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInput(AiLayerConfig[] input) {
        this.input = input;
    }

    public void setInputPostconverter(AiConverterConfig[] inputPostconverter) {
        this.inputPostconverter = inputPostconverter;
    }

    public void setInputPreconverter(AiConverterConfig[] inputPreconverter) {
        this.inputPreconverter = inputPreconverter;
    }

    public void setLength(Map<String, Integer> length) {
        this.length = length;
    }

    public void setLite(boolean lite) {
        this.lite = lite;
    }

    public void setMd5(Map<String, String> md5) {
        this.md5 = md5;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public void setOutput(AiLayerConfig[] output) {
        this.output = output;
    }

    public void setOutputPostconverter(AiConverterConfig[] outputPostconverter) {
        this.outputPostconverter = outputPostconverter;
    }

    public void setOutputPreconverter(AiConverterConfig[] outputPreconverter) {
        this.outputPreconverter = outputPreconverter;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setRunProcess(int runProcess) {
        this.runProcess = runProcess;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null arrays as "null", so this works on a fresh instance. param
        // is printed without quotes, while id is quoted.
        return "ModelConfig{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", modelType=" + modelType +
                ", version=" + version +
                ", timestamp=" + timestamp +
                ", runProcess=" + runProcess +
                ", lite=" + lite +
                ", input=" + Arrays.toString(input) +
                ", output=" + Arrays.toString(output) +
                ", inputPreconverter=" + Arrays.toString(inputPreconverter) +
                ", inputPostconverter=" + Arrays.toString(inputPostconverter) +
                ", outputPreconverter=" + Arrays.toString(outputPreconverter) +
                ", outputPostconverter=" + Arrays.toString(outputPostconverter) +
                ", param=" + param +
                ", md5=" + md5 +
                ", length=" + length +
                '}';
    }
}
