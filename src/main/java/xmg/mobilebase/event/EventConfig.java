package xmg.mobilebase.event;

import android.app.Application;

/**
 * The classes the app hands the event SDK (EventInitializer.init); each is created by reflection
 * through its no-arg constructor where it is first needed.
 */
public class EventConfig {
    private static volatile EventConfig instance = new EventConfig();

    public Application application;
    /** xmg.mobilebase.event.delegate.EventDelegateImpl: URLs, common params, signatures, configs. */
    public Class<?> eventDelegateClass;
    /** eventerror.EventErrorDelegate: receives the SDK's own errors. */
    public Class<?> componentClass;
    /** Log adapter of the SDK. */
    public Class<?> detectorClass;
    /** event3.EventHandler: sends one request. */
    public Class<?> handlerClass;
    /** app.event2.EventStorage: keeps events until they are sent. */
    public Class<?> interceptorClass;
    /** app.process2.ProcessChecker: tells the main process. */
    public Class<?> listenerClass;

    public static EventConfig getInstance() {
        return instance;
    }

    static void setInstance(EventConfig config) {
        instance = config;
    }
}
