package upgrade;

public class UncaughtExceptionForwarder implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Captures whatever default handler exists now; setting a new default later is not picked up.
     */
    public UncaughtExceptionForwarder() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        defaultHandler.uncaughtException(thread, e);
    }
}
