/*
 * Mutable bean for a session description: id, type string, version, a list of output names, and a
 * list of ModelConfigBean entries. It has plain accessors and a toString.
 */
package xmg.mobilebase.ai.plugin.model;

import java.util.List;

public class SessionConfigBean {

    /**
     * The string values match the names of the id and version fields.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_VERSION = "version";

    private String id;
    /**
     * A String here, unlike the int type in ModelConfig.
     */
    private String type;
    private int version;
    /**
     * Both lists are stored as given and stay null until set.
     */
    private List<String> output;
    private List<ModelConfigBean> model;

    public String getId() {
        return id;
    }

    public List<ModelConfigBean> getModel() {
        return model;
    }

    public List<String> getOutput() {
        return output;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModel(List<ModelConfigBean> model) {
        this.model = model;
    }

    public void setOutput(List<String> output) {
        this.output = output;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // type is printed without quotes, while id is quoted.
        return "SessionConfigBean{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", version=" + version +
                ", output=" + output +
                ", model=" + model +
                '}';
    }
}
