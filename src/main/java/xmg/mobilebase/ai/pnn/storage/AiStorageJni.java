/*
 * Hands one AiStorage instance to native code, once per process. Callers wait on the synchronized
 * guard; if onInit returns false or throws, initialized stays false and the next call tries again.
 */
package xmg.mobilebase.ai.pnn.storage;

import androidx.annotation.NonNull;

import log.Logger;

public class AiStorageJni {

    private static boolean initialized = false;

    public static synchronized void initOnce() {
        if (!initialized) {
            try {
                initialized = onInit(new AiStorage());
            } catch (Throwable t) {
                Logger.error("Ai.AiStorageJni", "init", t);
            }
            Logger.info("Ai.AiStorageJni", "inject %b", initialized);
        }
    }

    private static native boolean onInit(@NonNull AiStorage storage);
}
