package app.config2;

/**
 * Options of an asynchronous flow-control check (AbTestClient.isFlowControlAsync).
 */
public interface AbTestSetting {
}
