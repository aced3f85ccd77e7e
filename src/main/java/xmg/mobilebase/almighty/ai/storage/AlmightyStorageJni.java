/*
 * Hands one AlmightyStorage instance to native code through onInit, at most once per process once
 * that succeeds.
 */
package xmg.mobilebase.almighty.ai.storage;

import androidx.annotation.NonNull;

import log.Logger;

public class AlmightyStorageJni {

    private static boolean injected = false;

    synchronized public static void initOnce() {
        if (!injected) {
            try {
                // If onInit throws, injected stays false, so a later initOnce call tries again;
                // the synchronized method keeps two threads from injecting at once.
                injected = onInit(new AlmightyStorage());
            } catch (Throwable t) {
                Logger.logThrowable("Almighty.AlmightyStorageJni", "init", t);
            }
            Logger.infoFormat("Almighty.AlmightyStorageJni", "inject %b", injected);
        }
    }

    private static native boolean onInit(@NonNull AlmightyStorage storage);
}
