package xmg.mobilebase.arch.vita.reporter;

/**
 * The app's sink for component errors, as the app may provide it.
 */
public interface ErrorReporter {
}
