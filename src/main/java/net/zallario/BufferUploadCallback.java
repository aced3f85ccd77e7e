/*
 * Single-method callback receiving ByteBuffers for a bizKey, plus a count, total length and type.
 */
package net.zallario;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface BufferUploadCallback {
    void onBuffersReady(@NonNull String bizKey, @NonNull ByteBuffer[] buffers, int bufferCount, long totalLength, @NonNull String type);
}
