/*
 * Reads a named output of the native code-detect session as a byte array, or null, through one
 * native call on the session handle.
 */
package xmg.mobilebase.almighty.ai_biz.code;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.loader.CacheLoader;

public class ObjOutputReader implements CacheLoader<byte[]> {
    @Nullable
    @Override
    public byte[] load(long nativeHandle, @NonNull String name) {
        return outputToObj(nativeHandle, name);
    }

    private native byte[] outputToObj(long nativeHandle, @NonNull String name);
}
