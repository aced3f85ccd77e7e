package xmg.mobilebase.basekit.message.thread;

/**
 * Where the app's message bus delivers a message to a receiver: on the posting thread, on the main
 * thread (at once when already there, or always queued in order), on a background thread, or on
 * a separate async thread.
 */
public enum ThreadMode {
    POSTING,
    MAIN,
    MAIN_ORDERED,
    BACKGROUND,
    ASYNC
}
