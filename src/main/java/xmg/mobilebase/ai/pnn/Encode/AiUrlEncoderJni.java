/*
 * Hands a UrlEncoder to native code once per process. init is synchronized and retries on later
 * calls until the native onInit returns true; failures are logged, not thrown.
 */
package xmg.mobilebase.ai.pnn.Encode;

import androidx.annotation.NonNull;

import log.Logger;

public class AiUrlEncoderJni {
    private static boolean injected;

    public static synchronized void init() {
        if (!injected) {
            try {
                injected = onInit(new UrlEncoder());
            } catch (Throwable e) {
                Logger.warn("Ai.AiUrlEncoderJni", "init", e);
            }
            Logger.infoFormat("Ai.AiUrlEncoderJni", "inject %b", injected);
        }
    }

    private static native boolean onInit(@NonNull UrlEncoder urlEncoder);
}
