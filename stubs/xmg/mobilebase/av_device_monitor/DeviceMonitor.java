// Stand-in for the maker's AV device monitor SDK (xmg.mobilebase.av_device_monitor, not served). The
// SDK watches which business holds the camera or microphone across the system; that watch is a
// system service of the maker's devices and is not here, so, as when the service is absent, every
// device reads as available. The monitor keeps what the app gives it (owner, device, tag, business id).
package xmg.mobilebase.av_device_monitor;

import android.util.Log;

public class DeviceMonitor {
    private final Object device;
    private final String tag;
    private final DeviceMonitorListener listener;
    private volatile String businessId;

    /** A monitor that starts watching at once (autoStart) or when the device is first used. */
    public DeviceMonitor(boolean autoStart, String tag, DeviceMonitorListener listener) {
        this((Object) autoStart, tag, listener);
    }

    /** A monitor of the device with the given id. */
    public DeviceMonitor(Object deviceId, String tag, DeviceMonitorListener listener) {
        this.device = deviceId;
        this.tag = tag;
        this.listener = listener;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
        Log.i("DeviceMonitor", tag + " business " + businessId + " device " + device);
    }

    public void setBusinessId(int businessId) {
        setBusinessId(String.valueOf(businessId));
    }

    public String getBusinessId() {
        return businessId;
    }

    /** Whether the device may be used now; true while no monitor service is present. */
    public boolean checkAvailable() {
        return true;
    }
}
