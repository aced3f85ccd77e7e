/*
 * Holds the provider class CdnFacade instantiates; while null, placeholder values are served.
 */
package cdn;

public class CdnProviderRegistry {
    public static Class<? extends CdnProvider> implClass;
}
