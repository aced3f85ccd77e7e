/*
 * Runs a camera preview on a GL surface and fans rendered frames out to encoding, recording and
 * capture. Frames reach it through onFrame from the camera controller and through the listener
 * registered with AvModule. Queued frames are guarded by frameLock and drawn on the GL thread by
 * the renderer. Each draw runs YuvRenderer, GpuProcess and GlFrameRenderer, then applies an
 * optional IntOperation and hands the result to the encoder or recorder, subject to
 * DropFramePolicy. State written from other threads reaches the GL thread through locks or
 * GlThreadPoster, and destroy posts resource release to that thread.
 */
package xmg.mobilebase.androidcamera;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import app.camera.CameraFlags;
import app.camera.RecordConfig;
import app.camera2.CameraSize;
import app.render.DropFramePolicy;
import app.render.GlFrameRenderer;
import app.render.GlThreadPoster;
import app.render.GpuProcess;
import app.render2.YuvRenderer;
import app.media3.RenderState;
import app.file.monitor.FilePathMonitor;
import app.quavefen.AvModule;
import app.view.WindowListener;
import camera.stats.CameraReporter;
import camera.frame.Frame;
import camera.frame.FrameQueue;
import camera.frame.VideoFrame;
import frame.capture.FrameCapture;

import media.encoder.EglContextListener;
import media.encoder.FrameAvailableListener;
import media.encoder.SizeChangeListener;
import media.recorder.MediaRecorder;
import media.recorder2.MediaMuxerManager;

import camera.callback.CameraStopListener;
import camera.callback.FormatCallback;
import callback.ReportCallback;
import camera.callback.FrameListener;

import log.Logger;

import xmg.mobilebase.androidcamera.preview.SurfaceRenderView;
import xmg.mobilebase.androidcamera.reporter.CameraEventReporter;
import xmg.mobilebase.androidcamera.reporter.CameraSessionEvent;
import xmg.mobilebase.media_core_api.ExpShell;
import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.media_core_api.IntOperation;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Implements FrameListener so setXCamera can register this instance with the camera controller,
 * which makes onFrame the camera's entry point.
 */
public class CameraPreviewController implements FrameListener {
  private final SurfaceRenderView renderView;
  /**
   * Wraps the render view so setVideoCodec and destroy can run their work on the GL thread instead
   * of the caller's thread.
   */
  private final GlThreadPoster renderViewWrapper;
  private final CameraSessionEvent eventReporter;
  private final Context context;

  /**
   * 相机信息
   */
  private final CameraFlags deviceInfo;
  /**
   * Built on the Paphos handler thread's looper and handed to FrameCapture; destroy clears its
   * messages and quits that looper.
   */
  private HandlerWrapper workHandler;

  private CameraController xCamera;
  public SizeChangeListener frameCallback;
  private IntOperation afProcessor;
  private boolean afProcessorEnabled;
  private final Object afProcessorLock = new Object();
  private boolean disableFaceDetectAutofocus =
          FlowControlShell.getInstance().isFlowControl("ab_disable_facedetect_autofocus", false);
  /**
   * Starts true even though both rates default to 30, so dispatchFrame consults fpsLimiter until
   * the first fps update or setTargetFps recomputes it.
   */
  private boolean fpsOverTarget = true;

  /**
   * GL绘制
   */
  private boolean mirrorFrame;
  /**
   * Kept so a draw with an empty queue repaints the previous frame; cleared on surface change and
   * on release.
   */
  private VideoFrame lastVideoFrame;
  private FrameQueue frameQueue = new FrameQueue();
  private Object frameLock = new Object();

  // 渲染算法
  private YuvRenderer frameAlgorithm;

  private final GlFrameRenderer frameDrawer;
  private final GpuProcess eglManager;
  public EglContextListener surfaceCreateCallback;
  private final AvModule videoRecorder;
  private AudioRecorder recordController;
  protected RenderState renderState;
  private FrameAvailableListener videoCodec;
  /**
   * Read once at class load; decides whether the constructor creates a CameraEventReporter,
   * otherwise reporter stays null and null is passed to the camera.
   */
  private static boolean useNewReporter = Boolean.parseBoolean(ExpShell.getInstance()
          .getExpValueOrDefault("ab_camera_use_new_reporter_6180", "false"));

  private static boolean useFfMuxer = FlowControlShell.getInstance().isFlowControl("ab_camera_use_ff_muxer_6190", false);

  /**
   * Public static, and each constructor re-reads it, so the value read last applies to all
   * instances.
   */
  public static boolean fixRecordTimestamp =
          FlowControlShell.getInstance().isFlowControl("ab_fix_record_timestamp_6170", true);


  private final CameraReporter statsTracker = new CameraReporter();
  private CameraEventReporter reporter = null;

  /**
   * 各种监听回调
   **/
  // 预览帧率和尺寸变化监听
  private FormatCallback fpsCallback = new FormatCallback() {
    @Override
    public void onPreviewFpsUpdated(int fps) {
      // Example: a camera at 60 fps with targetFps 30 sets fpsOverTarget to true, enabling frame
      // dropping in dispatchFrame.
      currentFps = fps;
      fpsOverTarget = currentFps > targetFps;
      Logger.i("Paphos", "onPreviewFpsUpdated: " + fpsOverTarget + " mCurrentFps = " + currentFps);
    }

    @Override
    public void onPreviewSizeUpdated(int width, int height, int cameraOrientation) {
      Logger.i("Paphos", "onPreviewSizeUpdated width:" + width + " height:" + height + " cameraOrientation:" + cameraOrientation);
    }
  };
  /**
   * No-op callback handed to CameraEventReporter only when the new reporter is enabled.
   */
  private ReportCallback previewCallback = new ReportCallback() {
    @Override
    public void onReport() {
    }
  };
  // 渲染通道分发
  private FrameListener videoFrameListener =
          (frame) -> enqueueFrame(frame);
  private CameraStopListener flushAction = this::flushStats;
  /**
   * Touches before rendering has started call get on renderState.pending; later touches and the
   * other window events do nothing.
   */
  private WindowListener surfaceListener =
          new WindowListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
              if (!renderState.started) {
                renderState.pending.get();
              }
            }

            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {}

            @Override
            public void onDetachedFromWindow() {}
          };

  /**
   * 释放相关资源
   */
  private void releaseResources() {
    eglManager.destroy();
    frameAlgorithm.release();
    synchronized (frameLock) {
      lastVideoFrame = null;
      frameQueue.clear();
    }
  }

  /**
   * The cast means a non-VideoFrame here throws ClassCastException; the render request is made
   * after the lock is released.
   */
  private void enqueueFrame(Frame videoFrame) {
    synchronized (frameLock) {
      frameQueue.add((VideoFrame) videoFrame);
    }

    requestRender();
  }

  /**
   * Registered as the camera's close-finish listener, so stats restart from zero for the next
   * session; the primary reporter may be absent.
   */
  private void flushStats() {
    getStateTracker().getFaceDetectStats().reset();
    if (getStateTracker().getPrimaryReporter() != null) {
      getStateTracker().getPrimaryReporter().reset();
    }
  }

  /**
   * Called from onSurfaceCreated on the GL thread. Each context is captured only while its field
   * is null, so a later surface creation reuses the stored context and does not call
   * GpuProcess.onSurfaceCreated again.
   */
  private void initEglContext() {
    // 获取当前上下文
    if (renderState.glContext == null) {
      EGL10 egl = (EGL10) EGLContext.getEGL();
      renderState.glContext = egl.eglGetCurrentContext();
      if (xCamera != null) {
        int desireFps = xCamera.getCameraConfig().getFrameRate();
        // Only a positive camera rate overrides the default; a configured 0 keeps the current
        // renderState.frameRate.
        if (desireFps > 0) {
          renderState.frameRate = desireFps;
        }
      }

      eglManager.onSurfaceCreated(
              renderState.glContext,
              renderState.eglConfig,
              renderState.frameRate);

      if (surfaceCreateCallback != null) {
        Logger.i("Paphos", "setSurfaceCreateCallback return mKhEglContext");
        surfaceCreateCallback.attachEglContext(renderState.glContext);
      }
    }

    // 获取默认上下文
    if (renderState.eglContext == null) {
      renderState.eglContext = EGL14.eglGetCurrentContext();
      if (surfaceCreateCallback != null) {
        Logger.i("Paphos", "parseEglInfo get mDefaultEglContext");
        surfaceCreateCallback.updateEglContext(renderState.eglContext);
      }
    }
  }

  /**
   * GL绘制路径
   */
  private GLSurfaceView.Renderer renderer =
          new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, final EGLConfig config) {
              // Prefixes the GL thread's existing name instead of replacing it.
              String oldName = Thread.currentThread().getName();
              ThreadPool.nameCurrentThread(ThreadBiz.QUAVEFEN, "QUAVEFEN" + "#" + oldName);

              // Must be stored before initEglContext, which passes it to GpuProcess.
              renderState.eglConfig = config;
              initEglContext();

              statsTracker.setLabel(gl.glGetString(GL10.GL_VERSION));
            }

            @Override
            public void onSurfaceChanged(GL10 gl, final int width, final int height) {
              Logger.i(
                      "Paphos",
                      "onSurfaceChanged width:" + width + " height:" + height);

              // Saved for dispatchFrameSize and the frameCallback size reports, which run on later
              // draws.
              renderState.width = width;
              renderState.height = height;
              frameDrawer.setViewSize(width, height);

              // Discards frames queued for the old size, so the next draw waits for a new frame
              // instead of repainting a stale one.
              synchronized (frameLock) {
                lastVideoFrame = null;
                frameQueue.clear();
              }
            }

            @Override
            public void onDrawFrame(GL10 gl) {
              VideoFrame videoFrame;
              // The lock is held only while choosing the frame; rendering happens outside it so
              // producers are not blocked during GL work.
              synchronized (frameLock) {
                videoFrame = frameQueue.poll();
                if (videoFrame == null) {
                  videoFrame = lastVideoFrame;
                }
                if (videoFrame == null) {
                  Logger.log("Paphos", "onDrawFrame videoframe null");
                  return;
                }
                lastVideoFrame = videoFrame;
              }

              // The first drawn frame's timestamp anchors the drop policy's schedule.
              if (!fpsLimiter.isBaseTimestampSet()) {
                fpsLimiter.setBaseTimestamp(videoFrame.getTimestamp());
              }

              GLES20.glClearColor(0f, 0f, 0f, 0f);
              GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

              // Everything after this step uses the renderer's output, not the camera frame.
              VideoFrame out = frameAlgorithm.render(videoFrame, mirrorFrame);

              // Times only GpuProcess in milliseconds; the secondary reporter brackets the same
              // call, and draws of 70 ms or more are logged.
              long now = SystemClock.elapsedRealtime();
              if (getStateTracker().getSecondaryReporter() != null) {
                getStateTracker().getSecondaryReporter().beginFrame();
              }
              eglManager.processFrame(out);
              if (getStateTracker().getSecondaryReporter() != null) {
                getStateTracker().getSecondaryReporter().endFrame();
              }
              long duration = SystemClock.elapsedRealtime() - now;
              if (duration >= 70) {
                Logger.i("Paphos", "algo draw cost:" + duration);
              }

              frameDrawer.renderFrame(out.getSequence(), out.getWidth(), out.getHeight());

              // The IntOperation runs before dispatchFrame so encoder, recorder and frameCallback
              // receive the processed sequence; render stats count every draw, including repaints
              // and frames dispatchFrame later drops.
              dispatchFrameSize();
              applyAfProcessor(out);
              dispatchFrame(out);
              statsTracker.getRenderStats().onFrame();
            }
          };

  /**
   * Reads the field once so a concurrent change cannot swap it mid-use. When disabled, the
   * processor is cleared under the lock with a second check, so one installed between the check
   * and the lock survives.
   */
  private void applyAfProcessor(VideoFrame videoFrame) {
    IntOperation p = afProcessor;
    if (p != null) {
      if (afProcessorEnabled) {
        videoFrame.setSequence(p.compute(videoFrame.getSequence(), videoFrame.getWidth(), videoFrame.getHeight()));
      } else {
        synchronized (afProcessorLock) {
          if (!afProcessorEnabled) {
            afProcessor = null;
          }
        }
      }
    }
  }

  /**
   * Sends the view size to FrameCapture only while it reports that it is capturing.
   */
  private void dispatchFrameSize() {
    if (frameDispatcher.isCapturing()) {
      frameDispatcher.processFrame(new CameraSize(renderState.width, renderState.height));
    }
  }

  private final FrameCapture frameDispatcher;
  private final FilePathMonitor mediaManager;

  /**
   * A frame is dropped only when the camera rate exceeds the target and the policy agrees; when
   * fpsOverTarget is false every frame passes. A set encoder takes priority, so the recorder is
   * notified only when no encoder is set and the recorder is active. Dropped frames skip
   * frameCallback too.
   */
  private void dispatchFrame(@NonNull VideoFrame frame) {
    // 帧率超过目标帧率时按策略丢帧
    boolean shouldDropFrame =
            fpsOverTarget && fpsLimiter.shouldDropFrame(frame.getTimestamp());
    if (!shouldDropFrame) {
      synchronized (this) {
        if (videoCodec != null) {
          videoCodec.onFrameAvailable(frame.getSequence(), frame.getTimestamp());
        } else if (recordController != null && recordController.isActive()) {
          videoRecorder.getListener().notifyListeners(frame);
        }
      }
      synchronized (renderState.lock) {
        if (frameCallback != null) {
          frameCallback.onSizeChanged(frame.getSequence(), renderState.width, renderState.height);
        }
      }
    }
  }

  /**
   * Passing null only disables the processor; the reference is released on the next draw by
   * applyAfProcessor.
   */
  public void setAfProcessor(IntOperation processor) {
    Logger.i("Paphos", "setAfProcessor:" + processor);
    synchronized (afProcessorLock) {
      if (processor == null) {
        afProcessorEnabled = false;
      } else {
        afProcessor = processor;
        afProcessorEnabled = true;
      }
    }
  }

  /**
   * The stats mode changes at once, but the encoder swap is posted to the GL thread so it takes
   * effect between draws rather than in the middle of dispatchFrame.
   */
  public void setVideoCodec(FrameAvailableListener videoCodec) {
    Logger.i("Paphos", "setVideoCodec: " + (videoCodec != null));
    statsTracker.getStats().setMode(videoCodec != null ? "record" : "preview");
    renderViewWrapper.postToGlThread(() -> applyVideoCodec(videoCodec));
  }

  private void applyVideoCodec(FrameAvailableListener videoCodec) {
    this.videoCodec = videoCodec;
  }


  /**
   * The controller must be non-null, since its stats are read right away. Wires stats, the
   * optional reporter, the fps callback, this listener and the close listener, then gives the
   * controller to FrameCapture.
   */
  public synchronized void setXCamera(CameraController controller) {
    Logger.i("Paphos", "setXCamera: " + (controller != null));
    this.xCamera = controller;
    statsTracker.setStats(controller.getStats());
    controller.setBusinessId(statsTracker.getName());
    controller.setReportConfig(statsTracker);
    controller.setReporter(reporter);
    controller.setPreviewListener(fpsCallback);
    controller.setMediaFrameListener(this);
    controller.setCloseFinishListener(flushAction);
    frameDispatcher.setCamera(controller);
  }

  protected int targetFps = 30;
  protected int currentFps = 30;
  private DropFramePolicy fpsLimiter;

  /**
   * Regenerates the policy's schedule before recomputing the flag; example: current 30 and new
   * target 15 makes fpsOverTarget true.
   */
  public void setTargetFps(int newTargetFps) {
    fpsLimiter.generateIntendedTimestamps(newTargetFps);
    targetFps = newTargetFps;
    fpsOverTarget = currentFps > targetFps;
    Logger.i("Paphos", "startAbandonFrame mCurrentFps = " + currentFps + " mTargetEncodeInputFps = " + targetFps);
  }

  /**
   * Only switches the stats mode to record; stopRecording switches it back to preview.
   */
  public void startRecording(RecordConfig config, CameraSize cameraSize, MediaMuxerManager muxerManager) {
    Logger.i("Paphos", "startRecording ");
    statsTracker.getStats().setMode("record");
  }

  public void stopRecording() {
    Logger.i("Paphos", "stopRecording ");
    statsTracker.getStats().setMode("preview");
  }

  private void requestRender() {
    renderView.requestRender();
  }

  /**
   * Only way to build an instance, since the constructor is private.
   */
  public static CameraPreviewController create(@NonNull Context context,
                                               @NonNull CameraFlags info) {
    return new CameraPreviewController(context, info);
  }

  /**
   * Order matters: the renderer is set before the view is wrapped, the policy is built from the
   * default target of 30, FrameCapture needs the handler and monitor first, and MediaRecorder
   * comes last because it receives this and the session's business id.
   */
  private CameraPreviewController(@NonNull Context context, CameraFlags deviceInfo) {
    // Keeps the application context, not the one passed in.
    this.context = context.getApplicationContext();
    fixRecordTimestamp = FlowControlShell.getInstance().isFlowControl("ab_fix_record_timestamp_6170", true);
    Logger.i("Paphos", "Paphos mFixRecordTimestamp:" + fixRecordTimestamp);
    this.deviceInfo = deviceInfo;
    this.mirrorFrame = false;

    renderView = new SurfaceRenderView(this.context, surfaceListener);
    renderView.setPreviewRenderer(renderer);
    renderViewWrapper = new GlThreadPoster(renderView);
    videoRecorder = new AvModule();
    videoRecorder.init(videoFrameListener);

    HandlerThread threadWrapper = ThreadPool.getInstance().getHandlerThread(SubThreadBiz.Paphos);
    workHandler = HandlerBuilder.ofLooper(ThreadBiz.QUAVEFEN, threadWrapper.getLooper()).create();


    frameAlgorithm = new YuvRenderer();

    eventReporter = new CameraSessionEvent(statsTracker);

    if (useNewReporter) {
      reporter = new CameraEventReporter(statsTracker, previewCallback);
    }

    frameDrawer = new GlFrameRenderer();
    eglManager = new GpuProcess();
    renderState = new RenderState();
    // When the device info is not enabled, GpuProcess effects are switched off before any surface
    // exists.
    if (!deviceInfo.getEnabled()) {
      eglManager.setEnableEffect(false);
    }

    mediaManager = new FilePathMonitor(this.context, deviceInfo.getLocked());
    fpsLimiter = new DropFramePolicy(targetFps);
    frameDispatcher = new FrameCapture(workHandler, mediaManager);

    recordController = new MediaRecorder(this, mediaManager, eventReporter.getBusinessId());
  }

  /**
   * Exposes FrameCapture typed as CameraListener.
   */
  public CameraListener getFrameDispatcher() {
    return frameDispatcher;
  }

  public CameraFlags getDeviceInfo() {
    return deviceInfo;
  }

  public CameraReporter getStateTracker() {
    return statsTracker;
  }

  /**
   * The render state the preview draws with. MediaRecorder sets the recording frame rate on it;
   * the effect renderers take it when the surface is next created.
   */
  public RenderState getRenderState() {
    return renderState;
  }

  
  public AudioRecorder getRecordController() {
    return recordController;
  }

  @Override
  public void onFrame(Frame frameData) {
    int index = frameData.getIndex();
    if (index == 0) {
      VideoFrame videoFrame = (VideoFrame) frameData;
      int format = videoFrame.getFormat();
      switch (format) {
        case 0:
          // Format 0 only schedules a draw; the frame itself is not queued, so the draw uses a
          // queued frame or repaints the last one.
          requestRender();
          break;
        case 1:
        case 2:
          statsTracker.getVideoSourceStats().onFrame();
          videoRecorder.getEventBus().onEvent(videoFrame);
          break;
        case 4:
          // Copies the buffer into a new array sized to its capacity and pushes it at the front of
          // renderState.frameBuffers.
          byte[] data = new byte[videoFrame.getBuffer().capacity()];
          videoFrame.getBuffer().get(data);
          renderState.frameBuffers.addFirst(data);
          break;
      }
    }
  }

  /**
   * Release runs later on the GL thread, while the recorder, handler and camera are shut down
   * right away on the caller's thread; the work handler cannot be used after its looper quits.
   */
  public void destroy() {
    Logger.i("Paphos", "destroy");
    renderViewWrapper.postToGlThread(() -> releaseResources());

    videoRecorder.stop();

    workHandler.removeCallbacksAndMessages(null);
    workHandler.getLooper().quit();

    if (xCamera != null) {
      xCamera.dispose();
    }
  }

  public View getPreviewView() {
    return renderView;
  }

  /**
   * Synchronized on the same monitor as setXCamera and dispatchFrame, so it sees the latest
   * controller.
   */
  public synchronized CameraController getXCamera() {
    return xCamera;
  }
}
