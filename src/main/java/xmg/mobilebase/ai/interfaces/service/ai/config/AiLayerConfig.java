/*
 * A mutable parameter bean for one model layer: its name, shape, type and data type, the mean and
 * scale arrays, and an array of AiConverterConfig entries. Setters store the given references and
 * getters return them, so arrays are shared with callers and are not copied. getLayer is the only
 * getter that changes a value, and it turns an unset name into an empty string.
 */
package xmg.mobilebase.ai.interfaces.service.ai.config;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * desc : AI 模型参数
 */
public class AiLayerConfig {

    protected String layer;
    protected AiConverterConfig[] converter;
    protected int[] shape;
    protected int type;

    protected int dataType;
    protected float[] means;
    protected float[] scales;



    public AiConverterConfig[] getConverter() {
        return converter;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * The result is never null: an unset layer gives an empty string, so callers can compare or
     * concatenate it without a check.
     */
    @NonNull
    public String getLayer() {
        return layer == null ? "" : layer;
    }

    public float[] getMeans() {
        return means;
    }

    public float[] getScales() {
        return scales;
    }

    public int[] getShape() {
        return shape;
    }

    public int getType() {
        return type;
    }

    public void setConverter(AiConverterConfig[] converter) {
        this.converter = converter;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public void setMeans(float[] means) {
        this.means = means;
    }

    public void setScales(float[] scales) {
        this.scales = scales;
    }

    public void setShape(int[] shape) {
        this.shape = shape;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints the raw layer field, so an unset name shows as null here even though getLayer
        // returns an empty string; each converter entry prints through its own toString.
        return "AiLayerConfig{" +
                "layer='" + layer + '\'' +
                ", shape=" + Arrays.toString(shape) +
                ", type=" + type +
                ", converter=" + Arrays.toString(converter) +
                ", dataType=" + dataType +
                ", means=" + Arrays.toString(means) +
                ", scales=" + Arrays.toString(scales) +
                '}';
    }
}
