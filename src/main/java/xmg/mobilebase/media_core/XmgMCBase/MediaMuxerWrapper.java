/*
 * Adapts the platform MediaMuxer to the Muxer interface by forwarding each call to one MediaMuxer,
 * which the constructor builds from the output path and container format. The platform's call
 * order therefore applies: add tracks and set the orientation hint before start, write samples
 * between start and stop, then release.
 */
package xmg.mobilebase.media_core.XmgMCBase;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;

import log.Logger;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaMuxerWrapper implements Muxer {
    private MediaMuxer muxer;

    public MediaMuxerWrapper(String path, int format, String metaData) throws IOException {
        this.muxer = new MediaMuxer(path, format);
    }

    @Override
    public int addTrack(@NonNull MediaFormat mediaFormat) {
        return this.muxer.addTrack(mediaFormat);
    }

    @Override
    public void release() {
        this.muxer.release();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setOrientationHint(int degrees) {
        this.muxer.setOrientationHint(degrees);
    }

    @Override
    public void start() {
        this.muxer.start();
    }

    @Override
    public void stop() {
        this.muxer.stop();
    }

    @Override
    public void writeSampleData(int trackIndex, ByteBuffer byteBuffer, @NonNull Muxer.SampleInfo sampleInfo) {
        // Write failures are logged with their stack trace and swallowed, so the caller's encoding
        // loop keeps running but gets no signal that the sample was dropped.
        try {
            this.muxer.writeSampleData(trackIndex, byteBuffer, sampleInfo.bufferInfo);
        } catch (Exception e) {
            Logger.warning("AMediaMuxer", "writeSampleData error " + Log.getStackTraceString(e));
        }
    }
}
