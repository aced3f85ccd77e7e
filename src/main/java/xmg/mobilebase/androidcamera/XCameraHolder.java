package xmg.mobilebase.androidcamera;

import xmg.mobilebase.av_device_monitor.MonitoredDevice;

/**
 * Wraps a CameraController in a final field so it can be passed as a MonitoredDevice.
 */
public final class XCameraHolder implements MonitoredDevice {
  public final CameraController xCamera;

  public XCameraHolder(CameraController controller) {
    xCamera = controller;
  }
}
