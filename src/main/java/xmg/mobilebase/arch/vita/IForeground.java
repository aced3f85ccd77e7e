package xmg.mobilebase.arch.vita;

/**
 * The app's foreground state, as the app may provide it to the component manager.
 */
public interface IForeground {
}
