/*
 * Single-method contract that FlowControlShell delegates flow-control checks to.
 */
package xmg.mobilebase.media_core_api;

public interface FlowControl {
    boolean isFlowControl(String key, boolean defaultValue);
}
