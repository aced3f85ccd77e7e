// Stand-in for the maker's AV device monitor SDK (xmg.mobilebase.av_device_monitor, not served): a
// device (camera, recorder) handed to the monitor as its owner.
package xmg.mobilebase.av_device_monitor;

public interface MonitoredDevice extends DeviceMonitorListener {
}
