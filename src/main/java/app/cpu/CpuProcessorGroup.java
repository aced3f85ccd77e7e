/*
 * Moves frames from the caller's thread to the handler's thread. onEvent queues one frame and
 * posts one dispatch for it, and each dispatch takes one frame and hands it to processors and then
 * to the group's listeners. One lock guards the queue, the destroyed flag and each dispatch, so
 * destroy never runs in the middle of a dispatch. After destroy, new frames are dropped, pending
 * posts are removed and a looper quit is posted.
 */
package app.cpu;

import androidx.annotation.NonNull;

import app.listener.NamedListener;

import java.util.ArrayList;

import log.Logger;

import camera.frame.FrameQueue;
import camera.frame.VideoFrame;

import xmg.mobilebase.media_core.util.ThreadUtils;
import xmg.mobilebase.threadpool.HandlerWrapper;

/**
 * Buffers incoming frames and hands each one out on threadPool's thread, first to processors and
 * then to this group's own listeners.
 */
public class CpuProcessorGroup extends NamedListener<VideoFrame, VideoFrame> {

    private final HandlerWrapper threadPool;
    private final FrameQueue frameBuffer;
    private ArrayList<NamedListener<VideoFrame, VideoFrame>> processors = new ArrayList<>();

    private boolean destroyed;

    private Object frameLock = new Object();

    public CpuProcessorGroup(@NonNull HandlerWrapper threadPool) {

        setTag("CpuProcessorGroup");
        this.threadPool = threadPool;
        this.frameBuffer = new FrameQueue();
    }

    private void quitThread() {
        synchronized (frameLock) {
            threadPool.getLooper().quit();
        }
    }

    private void dispatchFrame() {
        synchronized (frameLock) {
            // A dispatch that was already waiting on the lock when destroy ran sees the flag here
            // and does nothing.
            if (destroyed) return;
            // Each post polls exactly one frame, so posts and queued frames stay paired. A null
            // poll means the queue is empty and is skipped.
            VideoFrame frame = frameBuffer.poll();
            if (frame != null) {
                for (NamedListener<VideoFrame, VideoFrame> listener : processors) {
                    listener.onEvent(frame);
                }

                notifyListeners(frame);
            }
        }
    }

    public void destroy() {
        synchronized (frameLock) {
            Logger.info("CpuProcessorGroup", "destroy");
            if (destroyed) return;
            destroyed = true;
            // A null token removes every pending dispatch. Frames still in frameBuffer are then
            // never delivered.
            threadPool.removeCallbacksAndMessages(null);

            // The quit is posted instead of called directly, so it runs on the handler's own
            // thread after the queue has been cleared.
            ThreadUtils.postWithWhat(threadPool,this::quitThread,0);
        }
    }

    @Override
    public void onEvent(VideoFrame data) {
        synchronized (frameLock) {
            if (destroyed) return;
            frameBuffer.add(data);
            threadPool.post("onFrame", this::dispatchFrame);
        }
    }
}
