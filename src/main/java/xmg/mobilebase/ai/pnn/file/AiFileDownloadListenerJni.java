/*
 * Forwards download results from the Java listener interface to one native callback. Success and
 * failure both call the same native method and differ only in the boolean flag. A zero pointer
 * turns both into no-ops.
 */
package xmg.mobilebase.ai.pnn.file;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import xmg.mobilebase.ai.interfaces.file.listener.AiFileDownloadListener;

@Keep
public class AiFileDownloadListenerJni implements AiFileDownloadListener {
    /**
     * Native callback address, fixed at construction; zero means there is no native target.
     */
    private final long native_ptr;

    public AiFileDownloadListenerJni(long nativePtr) {
        this.native_ptr = nativePtr;
    }


    @Override
    public void onFailed( @NonNull String path) {
        if (native_ptr != 0L) {
            onCallback(native_ptr, false, path);
        }
    }

    @Override
    public void onSuccess(@NonNull String path) {
        if (native_ptr != 0) {
            onCallback(native_ptr, true, path);
        }
    }

    private native void onCallback(long callback, boolean ok,
                                   @NonNull String path);
}
