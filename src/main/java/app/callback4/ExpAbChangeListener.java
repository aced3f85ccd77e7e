package app.callback4;

/**
 * Told when an experiment key it was registered for changes; it reads the new value itself.
 */
public interface ExpAbChangeListener {

    void onChanged();

}
