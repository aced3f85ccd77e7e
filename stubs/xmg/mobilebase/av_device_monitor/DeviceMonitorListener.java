// Stand-in for the maker's AV device monitor SDK (xmg.mobilebase.av_device_monitor, not served): the
// owner a monitor reports to. The SDK's callbacks are not reached by the app (no method of it is
// called), so the type carries none.
package xmg.mobilebase.av_device_monitor;

public interface DeviceMonitorListener {
}
