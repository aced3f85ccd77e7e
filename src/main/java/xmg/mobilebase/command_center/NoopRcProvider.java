package xmg.mobilebase.command_center;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Map;

import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.command_center.internal.command.BaseCommand;

/**
 * This is the fallback from CommandCenter.getRcProvider when no provider exists. Every operation
 * does nothing.
 */
public class NoopRcProvider implements RcProvider {
    @Override
    @NonNull
    public Supplier<IFileUploader> createFileUploader() {
        return Functions.cache(new Supplier<IFileUploader>() {
            @Override
            public IFileUploader get() {
                // upload never invokes the callback, so a caller waiting for completion gets no
                // result.
                return new IFileUploader() {
                    @Override
                    public void cancel(@NonNull Object obj) {
                    }

                    @Override
                    public void upload(@NonNull String key, @NonNull String name, @NonNull IFileUploader.UploadCallback callback, @NonNull BaseCommand baseCommand, @NonNull File file) {
                    }
                };
            }
        });
    }

    @Override
    public void report(long id, @Nullable Map<String, String> map, @Nullable Map<String, Long> longMap) {
    }

    @Override
    @NonNull
    public String getTraceId(boolean flag) {
        // Returns an empty id rather than null, to keep the NonNull contract.
        return "";
    }

    @Override
    public void handleCommand(@NonNull BaseCommand baseCommand) {
    }

    @Override
    @NonNull
    public Supplier<RcProvider.KeyValueStore> createStorage(@NonNull String name, boolean flag) {
        return Functions.cache(new Supplier<RcProvider.KeyValueStore>() {
            @Override
            public RcProvider.KeyValueStore get() {
                return new RcProvider.KeyValueStore() {
                    @Override
                    @Nullable
                    public String get(@NonNull String key, @Nullable String defaultValue) {
                        return null;
                    }

                    @Override
                    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
                        return false;
                    }

                    @Override
                    public boolean putString(@NonNull String key, @Nullable String value) {
                        // Returning false reports that nothing was stored.
                        return false;
                    }

                    @Override
                    public void putBoolean(@NonNull String key, boolean value) {
                    }
                };
            }
        });
    }
}
