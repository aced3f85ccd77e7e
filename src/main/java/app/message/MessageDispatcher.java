/*
 * Delivers a Message2 onward, replacing the default cross-process route.
 */
package app.message;

public interface MessageDispatcher {
    void send(Message2 message);
}
