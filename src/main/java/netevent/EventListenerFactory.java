package netevent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.netlistener.DefaultEventListener;
import okhttp3.Call;
import okhttp3.EventListener;

/**
 * The app-wide HTTP event listener: every call of a client built with it gets a listener that
 * logs failed calls. setGlobal makes one factory the app's; OkHttp clients that are built take it
 * from getGlobal (the served OkHttp has no process-wide listener of its own).
 */
public class EventListenerFactory implements EventListener.Factory {
    private static volatile EventListener.Factory global;
    private static volatile boolean sslSocketCloseNeedLock;

    @NonNull
    @Override
    public EventListener create(@NonNull Call call) {
        return new DefaultEventListener();
    }

    public static void setGlobal(EventListener.Factory factory) {
        global = factory;
    }

    @Nullable
    public static EventListener.Factory getGlobal() {
        return global;
    }

    /**
     * Whether closing an SSL socket should take a lock (the network config's retry switch).
     */
    public static void setSslSocketCloseNeedLock(boolean needLock) {
        sslSocketCloseNeedLock = needLock;
    }

    public static boolean isSslSocketCloseNeedLock() {
        return sslSocketCloseNeedLock;
    }
}
