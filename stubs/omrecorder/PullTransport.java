// Stand-in for OmRecorder (com.kailashdabhi:om-recorder, served only on JitPack, not here): PullTransport, which
// reads the source chunk by chunk into the output until stopped, telling the listener of each chunk.
package omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;

public interface PullTransport {
    void start(OutputStream outputStream) throws IOException;

    void stop();

    PullableSource pullableSource();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    final class Default implements PullTransport {
        private final PullableSource source;
        private final OnAudioChunkPulledListener listener;
        // a stop that comes before the pulling thread has started ends it as soon as it starts
        private volatile boolean stopped;

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            this.source = source;
            this.listener = listener;
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            AudioRecord audioRecord = source.preparedToBePulled();
            AudioRecordConfig config = source.config();
            int channels = config.channelPositionMask() == android.media.AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            long bytesPerSecond = Math.max(1L, (long) config.frequency() * channels * config.bitsPerSample() / 8);
            long startNanos = System.nanoTime();
            long pulledBytes = 0;
            try {
                byte[] buffer = new byte[Math.max(source.minimumBufferSize(), 2)];
                while (!stopped) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) {
                        outputStream.write(buffer, 0, read);
                        if (listener != null) {
                            listener.onAudioChunkPulled(new AudioChunk.Bytes(buffer.clone(), read));
                        }
                        // A microphone delivers its samples in real time; where the read returns
                        // at once (no audio hardware), wait until this much audio has elapsed.
                        pulledBytes += read;
                        long dueNanos = startNanos + pulledBytes * 1_000_000_000L / bytesPerSecond;
                        long waitNanos = dueNanos - System.nanoTime();
                        if (waitNanos > 0) {
                            try {
                                Thread.sleep(waitNanos / 1_000_000L, (int) (waitNanos % 1_000_000L));
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    } else if (read < 0) {
                        throw new IOException("AudioRecord read error " + read);
                    } else {
                        Thread.yield();
                    }
                }
            } finally {
                audioRecord.stop();
                audioRecord.release();
            }
        }

        @Override
        public void stop() {
            stopped = true;
        }

        @Override
        public PullableSource pullableSource() {
            return source;
        }
    }
}
