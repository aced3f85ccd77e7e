// Stand-in for OmRecorder (com.kailashdabhi:om-recorder, served only on JitPack, not here): PullableSource, an
// AudioRecord made from a config, started and ready to be read.
package omrecorder;

import android.media.AudioRecord;

public interface PullableSource {
    AudioRecordConfig config();

    int minimumBufferSize();

    AudioRecord preparedToBePulled();

    final class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int minimumBufferSize;

        public Default(AudioRecordConfig config) {
            this.config = config;
            this.minimumBufferSize = AudioRecord.getMinBufferSize(config.frequency(), config.channelPositionMask(),
                    config.audioEncoding());
        }

        @Override
        public AudioRecordConfig config() {
            return config;
        }

        @Override
        public int minimumBufferSize() {
            return minimumBufferSize;
        }

        @Override
        public AudioRecord preparedToBePulled() {
            AudioRecord audioRecord = new AudioRecord(config.audioSource(), config.frequency(),
                    config.channelPositionMask(), config.audioEncoding(), minimumBufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                throw new IllegalStateException("AudioRecord could not be initialized");
            }
            audioRecord.startRecording();
            return audioRecord;
        }
    }
}
