/*
 * Forwards event requests to one handler whose class comes from EventConfig, creating it on first
 * dispatch, and moves each reply onto the event thread pool before the caller's callback sees it.
 */
package event3;

import androidx.annotation.RestrictTo;

import app.threads.ThreadPools;

import xmg.mobilebase.event.EventConfig;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventDispatcher2 {

    private static volatile EventHandler handler;

    /**
     * Double-checked locking on the volatile field creates the handler once; if no class is
     * configured or instantiation fails, null is returned and creation is tried again on the next
     * call.
     */
    private static EventHandler getHandler() {
        if (handler != null) {
            return handler;
        }
        synchronized (EventDispatcher2.class) {
            if (handler == null) {
                Class<?> c = EventConfig.getInstance().handlerClass;
                if (c != null) {
                    try {
                        handler = (EventHandler) c.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return handler;
    }

    private static void deliverResponse(EventHandler.Callback callback, EventResponse eventResponse) {
        callback.onResponse(eventResponse);
    }

    private static void postResponse(EventHandler.Callback callback, EventResponse eventResponse) {
        ThreadPools.getEventThreadPool().post("Event.response", () -> deliverResponse(callback, eventResponse));
    }

    /**
     * The handler's reply is re-posted to the event thread pool, so callback runs there rather
     * than on whichever thread the handler answers from.
     */
    public static void dispatch(RequestParams params, EventHandler.Callback callback) {
        getHandler().handle(params, (eventResponse) -> postResponse(callback, eventResponse));
    }
}
