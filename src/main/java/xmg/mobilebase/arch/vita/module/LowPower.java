package xmg.mobilebase.arch.vita.module;

/**
 * The app's low-power state, as the app may provide it.
 */
public interface LowPower {
}
