/*
 * Specializes the common native session for OCR. It registers a reader for the "out" output,
 * routes the "param" frame's bytes to a dedicated native feed, and wraps native config, media-type
 * and config-string calls. Each wrapper reads nativeHandle once and skips the native call when it
 * is 0, returning "", false or nothing.
 */
package xmg.mobilebase.almighty.ai_biz.ocr;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import log.Logger;

import frame.Frame;

import xmg.mobilebase.almighty.ai.session.AlmightyCommonSessionJni;
import xmg.mobilebase.almighty.bean.AlmightyAiStatus;
import xmg.mobilebase.ai.interfaces.ocr.bean.MediaType;
import xmg.mobilebase.ai.interfaces.ocr.bean.OcrType;
import xmg.mobilebase.almighty.service.ai.AlmightyAiJni;

public class OcrSessionJni
        extends AlmightyCommonSessionJni
{

    /**
     * Stays 0 until the first infer call stores the request's version.
     */
    private int modelVersion;

    public OcrSessionJni() {
        // Registers a reader for the "out" output, the entry buildResult in IdentityOcrDetectImpl
        // reads.
        registerOutputReader("out", new ObjOutputReader());
    }

    /**
     * Runs the base inference first, then stores the model's version for getModelVersion.
     */
    @Override
    public AlmightyAiStatus infer(@NonNull AlmightyAiJni.InferenceRequest request) {
        AlmightyAiStatus status = super.infer(request);
        modelVersion = request.getVersion();
        return status;
    }

    @Override
    public boolean isSupported(@NonNull String name)
    {
        // Support for a name is decided entirely by the native onRegister.
        return onRegister(name);
    }

    protected native boolean onRegister(String name);

    public native byte[] toRgba(long nativeHandle, byte[] buffer, int width, int height, int rot, int flip);

    @Override
    protected boolean feedInput(@NonNull String name, @NonNull Frame frame) {
        // The "param" frame bypasses the base feed: the whole backing array is sent regardless of
        // position and limit, so the frame must be array-backed, like the 16-byte buffer from
        // buildInput; other names use the base handling.
        if (TextUtils.equals(name, "param")) {
            ByteBuffer aiData = frame.getData();
            if (aiData == null) {
                Logger.warnFormat("OcrSessionJni", "onFeed, aiData is null , name %s", name);
                return false;
            }
            return feedOcrDetectData(nativeHandle, aiData.array());
        }
        return super.feedInput(name, frame);
    }

    @Override
    public String getName() {
        // Matches one of the session names listed in IdentityOcrDetectImpl.
        return "almighty_ai_biz";
    }

    private native boolean feedOcrDetectData(long handle, byte[] aiData);


    public String getConfigString(String name) {
        long handle = nativeHandle;
        if (handle == 0) {
            return "";
        } else {
            return getConfig(handle, name);
        }
    }

    private native String getConfig(long handle, String name);
    private native void setConfig(long handle, int ocrtype, String name, float value);
    private native boolean setMediaType(long handle, int mediaType);
    private native byte[][] getOcrImages(long nativeHandle, int maxResultsNum);
    private native boolean setCropRatio(long handle, float cropRatio);


    public void setConfigValue(OcrType ocrType, String name, float value) {
        long handle = nativeHandle;
        if (handle == 0) {
            return;
        } else {
            setConfig(handle, ocrType.value, name, value);
        }
    }

    /**
     * Returns true whenever a handle exists; the native setMediaType result is not passed back.
     */
    public boolean applyMediaType(MediaType type) {
        long handle = nativeHandle;
        if (handle == 0) {
            return false;
        } else {
            setMediaType(handle, type.value);
            return true;
        }
    }

    public int getModelVersion() {
        return modelVersion;
    }
}
