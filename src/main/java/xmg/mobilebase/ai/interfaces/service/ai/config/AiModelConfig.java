/*
 * A mutable pair of inference device and precision, each an enum with an int value; both fields
 * stay null until set.
 */
package xmg.mobilebase.ai.interfaces.service.ai.config;

/**
 * desc : 配置模型推理的精度和所用设备
 */
public class AiModelConfig {
    private Device device;
    private Precision precision;

    public Device getDevice() {
        return device;
    }

    public Precision getPrecision() {
        return precision;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setPrecision(Precision precision) {
        this.precision = precision;
    }

    /**
     * Codes follow declaration order, so each value equals the constant's ordinal: NORMAL 0, HIGH
     * 1, LOW 2.
     */
    public enum Precision {
        /**
         * 正常精度
         */
        NORMAL(0),
        /**
         * 高精度
         */
        HIGH(1),
        /**
         * 低精度
         */
        LOW(2);

        public final int value;

        Precision(int value) {
            this.value = value;
        }
    }

    /**
     * CPU and GPU carry single-bit values, 32 and 4096; GPU_CPU carries its own literal.
     */
    public enum Device {
        /**
         * CPU
         */
        CPU(1 << 5),
        /**
         * GPU
         */
        GPU(1 << 12),
        /**
         * GPU + CPU
         */
        GPU_CPU(4192);
        public final int value;

        Device(int value) {
            this.value = value;
        }
    }
}
