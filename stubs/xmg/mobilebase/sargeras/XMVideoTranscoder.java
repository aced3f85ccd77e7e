package xmg.mobilebase.sargeras;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.sargeras.inh.ILiteTuple;

/**
 * Stand-in for the transcoder of the maker's prebuilt video editor SDK (sargeras). Transcoding is
 * done by its native engine, which is not part of this build: starting reports a save error to the
 * listener, as the SDK does when its engine cannot run.
 */
public class XMVideoTranscoder {
    private final XMComposition composition;
    private final String outputPath;
    @Nullable
    private VideoTranscodeProcessListener listener;

    public XMVideoTranscoder(XMComposition composition, String outputPath) {
        this.composition = composition;
        this.outputPath = outputPath;
    }

    public void setProcessListener(@Nullable VideoTranscodeProcessListener listener, String businessId) {
        this.listener = listener;
    }

    public void setClipRange(long start, long end) {
    }

    public void setEncodeParams(int profile, boolean hwHighProfile, int bitrate, int width, int height) {
    }

    public void setOutputFmp4(boolean outputFmp4) {
    }

    public void startTranscode() {
        VideoTranscodeProcessListener l = listener;
        if (l != null) {
            l.onSaveError(-1, "native engine not available");
        }
    }

    public void stopTranscode() {
    }

    public interface VideoTranscodeProcessListener {
        void onStart();

        void onFmp4SegmentReceived(@NonNull ILiteTuple tuple, @Nullable byte[] segment);

        void onProgress(float progress);

        void onSaveDone(@NonNull ILiteTuple tuple);

        void onSaveError(int code, @NonNull String msg);
    }
}
