package audio;

/**
 * Common audio engine interface
 */
public interface AudioEngineObserver {
    interface Listener {
        /**
         * Receives the engine whose state moved from oldState to newState.
         */
        void onStateChanged(AudioEngineObserver engine, int oldState, int newState);
    }
}
