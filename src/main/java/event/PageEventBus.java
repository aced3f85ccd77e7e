package event;

public class PageEventBus extends EventDispatcher2<Event2> {

    private PageEventBus() {

    }

    public static PageEventBus getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The holder defers creating the singleton until the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class Holder {
        private static final PageEventBus INSTANCE = new PageEventBus();
    }


}
