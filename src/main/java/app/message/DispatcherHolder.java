package app.message;

/**
 * Read on every forward, so a change applies from the next message.
 */
public class DispatcherHolder {
    // When set, replaces the default cross-process dispatcher.
    static volatile MessageDispatcher dispatcher;
}
