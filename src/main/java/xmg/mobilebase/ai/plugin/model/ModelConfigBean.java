/*
 * Holds a preprocessor and postprocessor string pair with plain accessors; SessionConfigBean keeps
 * a list of these as its model entries.
 */
package xmg.mobilebase.ai.plugin.model;

public class ModelConfigBean {

    private String preprocessor;
    private String postprocessor;

    public String getPostprocessor() {
        return postprocessor;
    }

    public String getPreprocessor() {
        return preprocessor;
    }

    public void setPostprocessor(String postprocessor) {
        this.postprocessor = postprocessor;
    }

    public void setPreprocessor(String preprocessor) {
        this.preprocessor = preprocessor;
    }

    @Override
    public String toString() {
        // Both values are quoted, so a null prints as 'null' inside quotes.
        return "ModelConfigBean{" +
                "preprocessor='" + preprocessor + '\'' +
                ", postprocessor='" + postprocessor + '\'' +
                '}';
    }
}
