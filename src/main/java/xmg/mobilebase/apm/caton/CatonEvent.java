/*
 * Holds one named timing event for a page, with its start and end times and a trace id that is
 * read from the device when the object is built.
 */
package xmg.mobilebase.apm.caton;

import app.diagnostics2.DeviceInfoUtil;
import xmg.mobilebase.apm.common.ApmManager;

public class CatonEvent {
    private String traceId = String.valueOf(DeviceInfoUtil.getTraceId(ApmManager.getInstance().getApplication()));
    private String pageKey;
    private long startTime;
    private long endTime;
    private String eventName;

    public CatonEvent(String pageKey, String eventName, long startTime, long endTime) {
        this.pageKey = pageKey;
        this.endTime = endTime;
        this.startTime = startTime;
        this.eventName = eventName;
    }
}
