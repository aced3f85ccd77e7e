// Stand-in for OmRecorder (com.kailashdabhi:om-recorder, served only on JitPack, not here): OmRecorder, which makes
// a recorder that writes the PCM it pulls into a file, here as WAV: a 44-byte RIFF header whose sizes are filled
// in when the recording stops.
package omrecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public final class OmRecorder {
    private OmRecorder() {
    }

    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    private static final class Wav implements Recorder {
        private final PullTransport pullTransport;
        private final File file;
        private OutputStream outputStream;
        private Thread thread;
        private volatile IOException failure;

        Wav(PullTransport pullTransport, File file) {
            this.pullTransport = pullTransport;
            this.file = file;
        }

        @Override
        public void startRecording() {
            try {
                outputStream = new FileOutputStream(file);
                outputStream.write(new byte[44]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            thread = new Thread(() -> {
                try {
                    pullTransport.start(outputStream);
                } catch (IOException e) {
                    failure = e;
                }
            }, "OmRecorder");
            // A recording left running must not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void stopRecording() throws IOException {
            pullTransport.stop();
            try {
                if (thread != null) {
                    thread.join();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (failure != null) {
                throw failure;
            }
            writeHeader();
        }

        private void writeHeader() throws IOException {
            AudioRecordConfig config = pullTransport.pullableSource().config();
            int channels = config.channelPositionMask() == android.media.AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
            int bits = config.bitsPerSample();
            int sampleRate = config.frequency();
            long dataSize = file.length() - 44;
            int byteRate = sampleRate * channels * bits / 8;
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                raf.seek(0);
                raf.writeBytes("RIFF");
                raf.writeInt(Integer.reverseBytes((int) (dataSize + 36)));
                raf.writeBytes("WAVE");
                raf.writeBytes("fmt ");
                raf.writeInt(Integer.reverseBytes(16));
                raf.writeShort(Short.reverseBytes((short) 1));
                raf.writeShort(Short.reverseBytes((short) channels));
                raf.writeInt(Integer.reverseBytes(sampleRate));
                raf.writeInt(Integer.reverseBytes(byteRate));
                raf.writeShort(Short.reverseBytes((short) (channels * bits / 8)));
                raf.writeShort(Short.reverseBytes((short) bits));
                raf.writeBytes("data");
                raf.writeInt(Integer.reverseBytes((int) dataSize));
            }
        }
    }
}
