// Stand-in for OmRecorder (com.kailashdabhi:om-recorder, served only on JitPack, not here): AudioChunk, one
// buffer of PCM samples read from the microphone.
package omrecorder;

public interface AudioChunk {
    byte[] toBytes();

    int readCount();

    final class Bytes implements AudioChunk {
        private final byte[] bytes;
        private final int readCount;

        Bytes(byte[] bytes, int readCount) {
            this.bytes = bytes;
            this.readCount = readCount;
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }

        @Override
        public int readCount() {
            return readCount;
        }
    }
}
