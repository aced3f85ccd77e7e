/*
 * Device monitor listener that keeps only a final reference to its recorder and declares no
 * methods.
 */
package media.recorder;

import xmg.mobilebase.av_device_monitor.DeviceMonitorListener;

public final class RecorderMonitorCallback implements DeviceMonitorListener {

    public final MediaRecorder recorder;

    public RecorderMonitorCallback(MediaRecorder mediaRecorder) {
        this.recorder = mediaRecorder;
    }
}
