/*
 * Mutable holder for one render session: a queue of frame byte arrays, EGL handles and config,
 * size, frame rate and lifecycle flags. Fields are public and set directly. Only running is
 * volatile and pending atomic, and lock gives callers an object to synchronize on.
 */
package app.media3;

import android.opengl.EGLContext;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;

import app.camera2.CameraSize;

import frame.capture.CaptureConfig;

import xmg.mobilebase.media_core_api.FlowControlShell;

public class RenderState {
  // byte[]队列
  public LinkedList<byte[]> frameBuffers = new LinkedList();
  // 由ab_is_use_draw_time_stamp_5210开关决定
  public boolean useDrawTimeStamp = FlowControlShell.getInstance().isFlowControl("ab_is_use_draw_time_stamp_5210", false);
  public boolean enabled = true;
  // 是否出现错误
  public boolean hasError = false;
  // eglContext
  public EGLContext eglContext = null;
  // glcontext
  public javax.microedition.khronos.egl.EGLContext glContext = null;
  // 帧率
  public int frameRate = 30;
  public EGLConfig eglConfig = null;
  public CaptureConfig renderer = null;
  // 是否正在停止
  public boolean stopping = false;
  // 是否需要清空
  public boolean flushing = false;
  // 是否静音
  public boolean muted = false;
  // 是否结束
  public boolean finished = false;
  // 开始时间
  public long startTime = 0L;
  // 帧数
  public int frameCount = 0;
  public CameraSize listener = null;
  // 是否准备好
  public Boolean ready = false;
  // 是否在运行
  public volatile boolean running = false;
  // 是否暂停
  public boolean paused = false;
  // 是否开始
  public boolean started = false;
  /**
   * Width and height start at 0 until a caller sets them.
   */
  public int width;
  public int height;
  // 锁
  public Object lock = new Object();
  // 是否有待处理任务
  public AtomicBoolean pending = new AtomicBoolean(false);

  /**
   * Accepts any int without a range check, replacing the default of 30.
   */
  public void setFrameRate(int frameRate) {
    this.frameRate = frameRate;
  }
}
