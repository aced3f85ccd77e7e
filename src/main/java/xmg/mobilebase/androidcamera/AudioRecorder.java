package xmg.mobilebase.androidcamera;

import app.camera.RecordConfig;

import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;

/**
 * CameraPreviewController feeds video frames to its recorder only while isActive returns true and
 * no video codec is set.
 */
public interface AudioRecorder {

  /**
   * 开启录音
   *
   * @param mode     录制模式
   * @param config   录制配置
   * @param path     保存路径
   * @param callback 录制过程回调
   */
  void startRecord(AudioRecordMode mode, RecordConfig config, String path, RecorderCallback callback);

  void release();

  boolean isActive();

  public interface RecorderCallback {
    void onReady();

    void onProgress(int capturedSampleCount);
  }
}
