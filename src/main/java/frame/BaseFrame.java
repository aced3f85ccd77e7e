/*
 * Abstract base for frames that hold a typed value, a shape array and an int type. Subclasses
 * supply getData to expose the value as a ByteBuffer.
 */
package frame;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 基础图像帧
 * @param <T> 帧数据类型
 */
public abstract class BaseFrame<T> implements Frame {
    // 空的默认形状 {0}
    private static final int[] DEFAULT_SHAPE = new int[]{0};
    // 帧数据
    protected T value;
    // 帧形状
    protected int[] shape;
    // 帧类型
    protected int type;

    /**
     * 空构造方法
     */
    public BaseFrame() {

    }

    /**
     * 构造方法
     */
    public BaseFrame(@Nullable T value, @NonNull int[] shape, int type) {
        this.value = value;
        this.shape = shape;
        this.type = type;
    }

    @NonNull
    @Override
    public int[] getShape() {
        // A null shape, as the empty constructor leaves it, reads as the shared {0} array.
        return null == shape ? DEFAULT_SHAPE : shape;
    }

    @Override
    public int getType() {
        return type;
    }

    /**
     * 获取值
     * @return T
     */
    @Nullable
    public T getValue() {
        return value;
    }
}
