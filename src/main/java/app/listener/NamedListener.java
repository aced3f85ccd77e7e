/*
 * Consumes T events while passing V events on to its own listeners, and carries a tag.
 */
package app.listener;

// 具名监听器
public abstract class NamedListener<T, V> extends ListenerHub<V> implements Listener<T> {
    private String tag;

    @Override
    abstract public void onEvent(T event);

    public void setTag(String tag) {
        this.tag = tag;
    }
}
