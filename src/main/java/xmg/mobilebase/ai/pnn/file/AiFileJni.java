/*
 * Hands a file-system implementation to native code at most once. The native init runs under the
 * class lock, and only a true result blocks later injections, so a failed or throwing attempt can
 * be retried.
 */
package xmg.mobilebase.ai.pnn.file;

import androidx.annotation.NonNull;

import log.Logger;

import xmg.mobilebase.ai.interfaces.file.AiFileSystem;

public class AiFileJni {
    private static boolean injected = false;
    private static native boolean onInit(@NonNull AiFileSystem fileSystem);

    public static synchronized void injectFileSystem(@NonNull AiFileSystem fileSystem) {
        if (!injected) {
            try {
                injected = onInit(fileSystem);
            } catch (Throwable tr) {
                Logger.error("Ai.AiFileJni", "init", tr);
            }
            Logger.info("Ai.AiFileJni", "inject %b", injected);
        }
    }
}
