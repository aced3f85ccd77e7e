package app.config2;

/**
 * Told of experiment config changes (registered through AbTestClient.addConfigListener); it
 * reads the new values itself.
 */
public interface AbTestListener {

    /** The experiment values changed. */
    default void onABChanged() {
    }
}
