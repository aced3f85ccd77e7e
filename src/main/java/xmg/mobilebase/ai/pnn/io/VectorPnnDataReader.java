/*
 * Reads a named native output as an array of byte buffers and wraps each one as byte-array data
 * shaped 1x1x1xN.
 */
package xmg.mobilebase.ai.pnn.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import data.AiByteArrayData;
import data.AiData;

import codec.AiOutputReader;

public class VectorPnnDataReader implements AiOutputReader<AiData[]> {
    @Nullable
    @Override
    public AiData[] read(long nativePtr, @NonNull String outputName) {
        byte[][] outputs = readNative(nativePtr, outputName);
        // A null array from native becomes a null result rather than an empty array.
        if (outputs == null) return null;
        AiData[] result = new AiData[outputs.length];

        for (int i = 0; i < outputs.length; i++) {
            // A null entry becomes an empty array, so the result never holds null elements; for
            // example, entries of 12 bytes and null give shapes {1,1,1,12} and {1,1,1,0}.
            byte[] data = outputs[i] == null ? new byte[0] : outputs[i];
            result[i] = new AiByteArrayData(data, new int[] {1, 1, 1, data.length}, 4);
        }

        return result;
    }

    private static native byte[][] readNative(long nativePtr, @NonNull String outputName);
}
