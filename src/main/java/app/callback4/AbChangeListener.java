package app.callback4;

/**
 * Told when an AB key it was registered for changes; it reads the new value itself.
 */
public interface AbChangeListener {

    void onChanged();

}
