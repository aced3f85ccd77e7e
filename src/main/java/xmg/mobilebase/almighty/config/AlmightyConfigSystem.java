/*
 * Contract for reading A/B test flags and config strings, each lookup taking a caller-supplied
 * default, and for registering callbacks on config keys and groups.
 */
package xmg.mobilebase.almighty.config;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.gray.BooleanCallback;
import almighty.gray.MessageCallback;

public interface AlmightyConfigSystem {
    @Keep
    boolean isHitTest(@NonNull String abTestKey, boolean defaultValue);

    @Keep
    @Nullable
    String getAbTestString(@NonNull String abTestKey, @Nullable String defaultValue);


    @Keep
    @Nullable
    String getString(@NonNull String key, @Nullable String defaultValue);

    @Keep
    @Nullable
    String getString(@NonNull String group, @NonNull String key, @Nullable String defaultValue);

    void addObserver(@NonNull String key, @NonNull MessageCallback callback);

    void addListener(@NonNull String group,@NonNull BooleanCallback listener);
}
