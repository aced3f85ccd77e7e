package callback;

/**
 * Told on every tick of the camera event reporter.
 */
public interface ReportCallback {
    void onReport();
}
