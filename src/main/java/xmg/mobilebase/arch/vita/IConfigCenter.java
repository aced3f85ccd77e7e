package xmg.mobilebase.arch.vita;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The app's remote config and AB switches as the component manager reads them.
 */
public interface IConfigCenter {

    @Nullable
    String getExpValue(@NonNull String key, @Nullable String defaultVal);

    boolean isFlowControl(@NonNull String key, boolean defaultValue);

    String getConfiguration(@NonNull String key, @Nullable String defaultVal);
}
