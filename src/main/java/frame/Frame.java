package frame;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * 图像帧接口
 */
public interface Frame {
    // 获取图像帧格式
    int getType();

    // 获取数据
    @Nullable
    ByteBuffer getData();

    // 获取图像数据形状
    @NonNull
    int[] getShape();
}
