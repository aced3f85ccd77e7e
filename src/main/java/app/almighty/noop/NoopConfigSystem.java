/*
 * Implements the config interface with fixed answers. Observer and listener registrations are
 * dropped without storing or calling the callbacks, and every string or boolean lookup returns the
 * default the caller passed in.
 */
package app.almighty.noop;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.gray.BooleanCallback;
import almighty.gray.MessageCallback;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;

public class NoopConfigSystem implements AlmightyConfigSystem {
    @Override
    public void addObserver(@NonNull String key, @NonNull MessageCallback messageCallback) {
    }

    @Override
    public void addListener(@NonNull String group, @NonNull BooleanCallback booleanCallback) {
    }

    @Override
    public String getAbTestString(@NonNull String key, @Nullable String defVal) {
        // A null default comes back as null, so callers must be ready for it.
        return defVal;
    }

    @Override
    public String getString(@NonNull String key, @Nullable String defVal) {
        return defVal;
    }

    @Override
    public String getString(@NonNull String group, @NonNull String key, @Nullable String defVal) {
        return defVal;
    }

    @Override
    public boolean isHitTest(@NonNull String abTestKey, @Nullable boolean defaultValue) {
        return defaultValue;
    }

}
