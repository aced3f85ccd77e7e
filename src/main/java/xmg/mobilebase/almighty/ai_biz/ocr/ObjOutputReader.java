/*
 * Reads a named output of the native OCR session as a byte array, or null, with one native call on
 * the handle.
 */
package xmg.mobilebase.almighty.ai_biz.ocr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.loader.CacheLoader;

public class ObjOutputReader implements CacheLoader<byte[]>
{
    @Override
    @Nullable
    public byte[] load(long handle, @NonNull String name)
    {
        return outputToAioutput(handle, name);
    }

    private native byte[] outputToAioutput(long handle, String name);
}
