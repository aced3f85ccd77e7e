/*
 * A mutable record of one post-processing step: an id, an int shape array and an int type.
 */
package xmg.mobilebase.ai.interfaces.service.ai.config;

import java.util.Arrays;

/**
 * desc : Ai 解析后处理参数
 */
public class AiConverterConfig {
    protected String id;
    protected int[] shape;
    protected int type;

    public String getId() {
        return id;
    }

    /**
     * Returns the stored array itself, and setShape stores the caller's array, so changes on
     * either side are seen by this config.
     */
    public int[] getShape() {
        return shape;
    }

    public int getType() {
        return type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setShape(int[] shape) {
        this.shape = shape;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for an unset shape, so toString does not throw when the
        // fields are empty.
        return "AiConverterConfig{" +
                "id='" + id + '\'' +
                ", shape=" + Arrays.toString(shape) +
                ", type=" + type +
                '}';
    }
}
