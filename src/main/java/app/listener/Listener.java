/*
 * Callback contract: implementers receive each event of type T through onEvent.
 */
package app.listener;

public interface Listener<T> {
    // 事件触发
    void onEvent(T event);
}
