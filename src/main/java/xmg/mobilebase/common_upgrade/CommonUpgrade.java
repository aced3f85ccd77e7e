package xmg.mobilebase.common_upgrade;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Names of the upgrade SDK shared by its app-upgrade and patch sides: the way the app gives it
 * remote config values.
 */
public final class CommonUpgrade {

    private CommonUpgrade() {
    }

    /**
     * Answers a remote config value of the app by key; null when there is none.
     */
    public interface ConfigProvider {
        @Nullable
        String getConfig(@NonNull String key);
    }
}
