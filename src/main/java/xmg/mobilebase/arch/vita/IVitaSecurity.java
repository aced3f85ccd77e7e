package xmg.mobilebase.arch.vita;

/**
 * The app's security hooks for component files, as the app may provide them.
 */
public interface IVitaSecurity {
}
