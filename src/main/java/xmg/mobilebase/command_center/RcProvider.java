package xmg.mobilebase.command_center;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.command_center.internal.command.BaseCommand;

public interface RcProvider {

    /**
     * The filter built by CommandCenter returns true only when the bizId matches its own and the
     * command was processed.
     */
    public interface CommandFilter {
        boolean accept(@NonNull String command, int bizId);
    }

    public interface KeyValueStore {
        boolean getBoolean(@NonNull String key, boolean defaultValue);

        /**
         * May return null; NoopRcProvider does so even when a default is given.
         */
        @Nullable
        String get(@NonNull String key, @Nullable String defaultValue);

        boolean putString(@NonNull String key, @Nullable String value);

        void putBoolean(@NonNull String key, boolean value);
    }

    @NonNull
    Supplier<IFileUploader> createFileUploader();

    @NonNull
    Supplier<KeyValueStore> createStorage(@NonNull String name, boolean flag);

    void handleCommand(@NonNull BaseCommand baseCommand);

    @NonNull
    String getTraceId(boolean flag);

    /**
     * Both maps may be null, so implementations must accept a missing map.
     */
    void report(long id, @Nullable Map<String, String> map, @Nullable Map<String, Long> longMap);
}
