package xmg.mobilebase.event;

/**
 * Classes the event SDK's inner parts create by reflection: the event store (app.event2.EventManager)
 * and the process checker (app.process2.ProcessHelper). Set by EventInitializer.
 */
public class EventCenter {
    private static final EventCenter INSTANCE = new EventCenter();

    public volatile Class<?> storageClass;
    public volatile Class<?> checkerClass;

    public static EventCenter getInstance() {
        return INSTANCE;
    }
}
