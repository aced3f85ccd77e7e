/*
 * Gives native code the app's AiConfigSystem once per process. It retries on later calls until the
 * native onInit returns true, and logs failures instead of throwing.
 */
package xmg.mobilebase.ai.pnn.config;

import androidx.annotation.NonNull;

import log.Logger;

import xmg.mobilebase.ai.interfaces.config.AiConfigSystem;

public class AiConfigJni {
    private static boolean injected;

    /**
     * After a successful injection, later calls return at once and their argument is ignored.
     */
    public static synchronized void init(@NonNull AiConfigSystem aiConfigSystem) {
        if (!injected) {
            try {
                injected = onInit(aiConfigSystem);
            } catch (Throwable e) {
                Logger.warn("Ai.AiConfigJni", "init", e);
            }
            Logger.infoFormat("Ai.AiConfigJni", "inject %b", injected);
        }
    }

    private static native boolean onInit(@NonNull AiConfigSystem aiConfigSystem);
}
