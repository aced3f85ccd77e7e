/*
 * Exposes four string suppliers, each wrapped by Functions.cache: three read and trim fields of
 * the provider's config info, and one maps the environment's isProd flag to prod or test.
 */
package remoteconfig;

import app.config5.ConfigSource;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

public class ConfigSuppliers {

    public static Supplier<String> configValueA = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            ConfigSource provider = RemoteConfig.getProvider();
            // trim throws NullPointerException if name is null.
            return provider.getConfigInfo().name.trim();
        }
    });

    public static Supplier<String> configValueB = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            // Like configValueA, this throws NullPointerException if value is null, and also if
            // the provider or its config info is null.
            return RemoteConfig.getProvider().getConfigInfo().value.trim();
        }
    });

    public static Supplier<String> environmentName = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            // Depends only on the environment, so no provider is needed for this value.
            return Foundation.instance().environment().isProd() ? "prod" : "test";
        }
    });

    public static Supplier<String> configValueC = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            // Same trim and null behavior as the other config suppliers, applied to the source
            // field.
            return RemoteConfig.getProvider().getConfigInfo().source.trim();
        }
    });
}
