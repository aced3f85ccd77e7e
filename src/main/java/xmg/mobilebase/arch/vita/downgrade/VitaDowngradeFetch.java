package xmg.mobilebase.arch.vita.downgrade;

/**
 * The app's fallback way to fetch components, as the app may provide it.
 */
public interface VitaDowngradeFetch {
}
