package app.config2;

/**
 * Receives the result of AbTestClient.fetchExpAsync.
 */
public interface AbTestCallback {
}
