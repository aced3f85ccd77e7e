/*
 * Wraps a native face anti-spoofing engine behind a single long handle. initModel loads the
 * models, turns native error results into status codes and keeps the handle on success. The
 * setters push type, scene, save path, watermark and action count to that handle. detectToBuffers
 * runs detection and wraps each returned byte array in a ByteBuffer. Every public method except
 * initModel does nothing, or returns null, while the handle is 0, so a successful initModel must
 * come first.
 */
package com.melvetor.bg.faceantispoofing.almighty;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingScene;
import com.melvetor.bg.faceantispoofing.model.FaceAntiSpoofingType;

import garrador.GarraDorLog;

import java.nio.ByteBuffer;

public class AlmightyFaceAntiSpoofingJni {
    /**
     * Zero means no model is loaded; otherwise this holds the value load returned.
     */
    private long nativeHandle = 0;

    /**
     * Returns 0 on success. Load results -1, -2, -3 and -4 become 201, 202, 203 and 208, and a
     * result of 0 becomes 100; each of these leaves any earlier handle in place. Any other value
     * becomes the new handle, and a previous handle is closed first, so only one native instance
     * is kept.
     */
    public int initModel(@NonNull String modelDir, @NonNull String[] diskImagePxList, @NonNull int[] diskImagePxScalerList, @NonNull String[] algoPbPxList, @NonNull int[] algoPbPxScalerList) {
        GarraDorLog.logInfo("init path:" + modelDir);
        long ret = load(modelDir, diskImagePxList, diskImagePxScalerList, algoPbPxList, algoPbPxScalerList);
        if (ret == 0) {
            return 100;
        } else if (ret == -1L) {
            return 201;
        } else if (ret == -2L) {
            return 202;
        } else if (ret == -3L) {
            return 203;
        } else if (ret == -4L) {
            return 208;
        }
        if (nativeHandle != 0) {
            close(nativeHandle);
        }
        nativeHandle = ret;
        return 0;
    }

    public void initActionParams() {
        if (nativeHandle == 0) {
        } else {
            initActionParam(nativeHandle);
        }
    }

    public void updateType(@NonNull FaceAntiSpoofingType type) {
        if (nativeHandle == 0) {
        } else {
            setType(nativeHandle, type.getValue());
        }
    }

    public void updateScene(@NonNull FaceAntiSpoofingScene scene) {
        if (nativeHandle == 0) {
        } else {
            // Passes the scene's value together with its save count in one native call.
            setScene(nativeHandle, scene.getValue(), scene.getSaveCount());
        }
    }

    public void updateSaveImagePath(String saveImagePath) {
        if (nativeHandle == 0) {
        } else {
            setSaveImagePath(nativeHandle, saveImagePath);
        }
    }

    public void updateWatermark(String text) {
        if (nativeHandle == 0) {
        } else {
            setWatermark(nativeHandle, text);
        }
    }

    /**
     * Null when no model is loaded.
     */
    public double[] getOcclusionScores() {
        if (nativeHandle == 0) {
            return null;
        }
        return getOcclusionScoresNative(nativeHandle);
    }

    public void updateActionCount(int count) {
        if (nativeHandle == 0) {
        } else {
            setActionCount(nativeHandle, count);
        }
    }

    /**
     * Returns null when there is no handle or when native detection returns null. Otherwise it
     * returns one ByteBuffer per result array, in the same order, each wrapping the array without
     * copying it.
     */
    @Nullable
    public ByteBuffer[] detectToBuffers(@NonNull Object[] inputList, @NonNull int[][] outputList, @NonNull int[] imageWidthList, @Nullable int[] imageHeightList, @Nullable boolean[] mirrorFlagList) {
        if (nativeHandle == 0) {
            return null;
        }
        byte[][] result = detect(nativeHandle, inputList, outputList, imageWidthList, imageHeightList, mirrorFlagList);
        if (result == null) {
            return null;
        }
        ByteBuffer[] buffers = new ByteBuffer[result.length];
        for (int i = 0; i < result.length; i++) {
            buffers[i] = ByteBuffer.wrap(result[i]);
        }
        return buffers;
    }

    private native long load(String modelDir, @NonNull String[] diskImagePxList, @NonNull int[] diskImagePxScalerList, @NonNull String[] algoPbPxList, @NonNull int[] algoPbPxScalerList);

    private native void setABTest(long handle, String abTest);

    private native void setType(long handle, int type);

    private native void setScene(long handle, int scene, int saveCount);

    private native void setSaveImagePath(long handle, String saveImagePath);

    private native void setWatermark(long handle, String text);

    private native void setActionCount(long handle, int count);

    private native byte[][] detect(long handle, Object[] inputList, int[][] outputList, int[] imageWidthList, int[] imageHeightList, boolean[] mirrorFlagList);

    private native boolean close(long handle);

    private native double[] getOcclusionScoresNative(long handle);

    private native void initActionParam(long handle);

    private native boolean getModelStatsNative(long handle, String[] modelNames, float[] floatStats, int[] intStats, int[] extraIntStats);
}
