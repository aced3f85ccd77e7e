/*
 * Builds a frame pipeline in init: VideoSourceProcessor passes to a CpuProcessorGroup on the AVCpu
 * handler thread, which passes to a GpuFrameHandler that reports to the given FrameListener. init
 * must run before stop or the getters, which return null until then. stop destroys only the CPU
 * group.
 */
package app.quavefen;

import android.os.HandlerThread;

import app.cpu.CpuProcessorGroup;
import app.listener.ListenerHub;
import app.render.GpuFrameHandler;
import camera.callback.FrameListener;
import camera.frame.VideoFrame;
import media.source.VideoSourceProcessor;

import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class AvModule {

  private VideoSourceProcessor eventBus;
  private CpuProcessorGroup threadHandler;
  private GpuFrameHandler messageDispatcher;
  private ListenerHub<VideoFrame> listener;

  public void init(FrameListener l) {
    // 初始化 eventBus
    eventBus = new VideoSourceProcessor();
    HandlerThread handlerThread = ThreadPool.getInstance().getHandlerThread(SubThreadBiz.AVCpu);
    // Binding the handler to the pool's AVCpu thread looper runs CPU-stage work on that thread
    // rather than the caller's.
    threadHandler = new CpuProcessorGroup(HandlerBuilder.ofLooper(ThreadBiz.QUAVEFEN, handlerThread.getLooper()).create());
    eventBus.addListener(threadHandler);

    messageDispatcher = new GpuFrameHandler(l);
    threadHandler.addListener(messageDispatcher);

    // Created empty and not linked to the chain built above.
    listener = new ListenerHub<VideoFrame>() {};
  }

  public void stop() {
    threadHandler.destroy();
  }

  public ListenerHub<VideoFrame> getListener() {
    return listener;
  }

  public VideoSourceProcessor getEventBus() {
    return eventBus;
  }
}
