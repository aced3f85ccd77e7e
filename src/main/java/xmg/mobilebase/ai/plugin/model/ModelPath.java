/*
 * Groups a root directory with paths to a model file, a param file and a label file. The
 * four-argument constructor resolves each file name against the root and stores absolute paths,
 * while the no-argument constructor leaves every field null for the setters to fill.
 */
package xmg.mobilebase.ai.plugin.model;

import androidx.annotation.NonNull;

import java.io.File;

public class ModelPath {
    private String rootPath;
    private String modelPath;
    private String paramPath;
    private String labelPath;

    public ModelPath() {
    }

    public ModelPath(@NonNull String rootPath, @NonNull String modelFile, @NonNull String paramFile, @NonNull String labelFile) {
        this.rootPath = rootPath;
        // getAbsolutePath also resolves a relative root against the working directory, while
        // rootPath keeps the string as passed. For example, root "models" and model "m.bin" give
        // "<cwd>/models/m.bin".
        this.modelPath = new File(rootPath, modelFile).getAbsolutePath();
        this.paramPath = new File(rootPath, paramFile).getAbsolutePath();
        this.labelPath = new File(rootPath, labelFile).getAbsolutePath();
    }

    public String getLabelPath() {
        return this.labelPath;
    }

    public String getModelPath() {
        return this.modelPath;
    }

    public String getParamPath() {
        return this.paramPath;
    }

    public String getRootPath() {
        return this.rootPath;
    }

    /**
     * Setters store the value as given, with no resolving against rootPath.
     */
    public void setLabelPath(String labelPath) {
        this.labelPath = labelPath;
    }

    public void setModelPath(String modelPath) {
        this.modelPath = modelPath;
    }

    public void setParamPath(String paramPath) {
        this.paramPath = paramPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public String toString() {
        // rootPath is left out of the printed form.
        return "ModelPath{modelPath='" + this.modelPath + '\'' + ", paramPath='" + this.paramPath + '\'' + ", labelPath='" + this.labelPath + '\'' + '}';
    }
}
