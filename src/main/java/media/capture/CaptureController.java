/*
 * Fans audio buffers from one swappable CaptureSource out to ListenerHub listeners. start gives
 * the source a callback that wraps each buffer in a FramePacket and notifies the listeners. A
 * source must be set before start or stop. Both reset lastTimestamp to zero under a fair lock.
 */
package media.capture;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import app.listener.ListenerHub;
import camera.frame.FramePacket;

public class CaptureController extends ListenerHub<FramePacket> {

    protected volatile long lastTimestamp;
    private ReentrantLock lock = new ReentrantLock(true);
    private CaptureSource source;

    private CaptureCallback callback = new CaptureCallback() {
        @Override
        public void onBuffer(ByteBuffer buffer, int size, int sampleRate, int channels, int bytesPerChannel, long timestampUs) {
            notifyListeners(new FramePacket(buffer, size, sampleRate, channels, bytesPerChannel, timestampUs));
        }
    };

    public synchronized void setSource(CaptureSource source) {
        // The old source is stopped before the swap so it stops delivering to the shared callback.
        // The new source is not started here.
        if (this.source != null) {
            this.source.stop();
        }

        this.source = source;
    }

    public synchronized void start() {
        lock.lock();
        lastTimestamp = 0;
        lock.unlock();

        source.start(callback);
    }

    public synchronized void stop() {
        source.stop();

        lock.lock();
        lastTimestamp = 0;
        lock.unlock();
    }

    public CaptureSource getSource() {
        return source;
    }

}
