// Stand-in for OmRecorder (com.kailashdabhi:om-recorder, served only on JitPack, not here): Recorder.
package omrecorder;

import java.io.IOException;

public interface Recorder {
    void startRecording();

    void stopRecording() throws IOException;
}
