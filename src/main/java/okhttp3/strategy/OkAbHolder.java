/*
 * Keeps one process-wide IOkAb in a static field, and a lazily created singleton whose constructor
 * fills that field only while it is still null. newOkAbInstance returns null here, so the
 * constructor falls through to a default whose isTrue returns the caller's default value
 * unchanged. An IOkAb set through setIOkAb before the first getInstance is kept; a later call
 * replaces it for every user.
 */
package okhttp3.strategy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class OkAbHolder {
    private static final String TAG = "OkAbHolder";
    private static IOkAb iOkAb = null;

    /**
     * Holder idiom: the singleton is created on the first getInstance call, under the JVM's
     * class-initialization lock.
     */
    private static class SingleTon {
        private static final OkAbHolder instance = new OkAbHolder();
    }

    public static OkAbHolder getInstance() {
        return SingleTon.instance;
    }

    @Nullable
    private static IOkAb newOkAbInstance() {
        return null;
    }

    public static void setIOkAb(IOkAb iOkAb) {
        OkAbHolder.iOkAb = iOkAb;
    }

    public IOkAb getIOkAb() {
        return iOkAb;
    }

    private OkAbHolder() {
        if (iOkAb == null) {
            try {
                iOkAb = newOkAbInstance();
                if (iOkAb != null) {
                    return;
                }
            } catch (final Exception e) {
                if (iOkAb == null) {
                    iOkAb = new IOkAb() {
                        @Override
                        public boolean isTrue(@NonNull String key, boolean value) {
                            return value;
                        }
                    };
                }
                return;
            } catch (final Throwable th) {
                if (iOkAb == null) {
                    iOkAb = new IOkAb() {
                        @Override
                        public boolean isTrue(@NonNull String key, boolean value) {
                            return value;
                        }
                    };
                }
                throw th;
            }
            iOkAb = new IOkAb() {
                @Override
                public boolean isTrue(@NonNull String key, boolean value) {
                    return value;
                }
            };
        }
    }
}
