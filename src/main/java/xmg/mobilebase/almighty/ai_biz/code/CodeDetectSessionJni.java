/*
 * Session binding for the code-detect model. It registers an ObjOutputReader for the "out" output.
 * It sends "param" frames straight to native code as a byte array and leaves every other input to
 * the common session base class.
 */
package xmg.mobilebase.almighty.ai_biz.code;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import log.Logger;

import frame.Frame;

import xmg.mobilebase.almighty.ai.session.AlmightyCommonSessionJni;

public class CodeDetectSessionJni
        extends AlmightyCommonSessionJni
{
    public CodeDetectSessionJni() {
        registerOutputReader("out", new ObjOutputReader());
    }

    @Override
    protected boolean feedInput(@NonNull String name, @NonNull Frame frame) {
        // A "param" frame whose buffer is null is refused with false rather than falling back to
        // the base class.
        if(TextUtils.equals(name, "param")) {
            ByteBuffer aiData = frame.getData();
            if (aiData == null) {
                Logger.warnFormat("Almighty.CodeDetectSessionJni", "onFeed, aiData is null, name: %s", name);
                return false;
            }
            // array() hands over the buffer's whole backing array, ignoring position and limit, so
            // the frame must wrap an array-backed buffer.
            return codeDetectFeedData(nativeHandle, aiData.array());
        }
        return super.feedInput(name, frame);
    }

    @Override
    public boolean isSupported(@NonNull String name) {
        // Support for a name is decided natively by onRegister.
        return onRegister(name);
    }

    protected native boolean onRegister(String name);

    protected native boolean codeDetectFeedData(long handle, byte[] data);

    @Override
    public String getName() {
        return "almighty_ai_biz";
    }
}
