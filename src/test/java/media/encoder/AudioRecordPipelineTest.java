/*
 * Runs the audio recording pipeline end to end under Robolectric. A pass-through AAC encoder is
 * registered with ShadowMediaCodec, and a MediaMuxerManager writing to a cache file is handed to
 * the pipeline at prepare. The test pushes silent PCM packets until the muxer reports that it has
 * started. Releasing the pipeline and draining the main looper must then stop the muxer and fire
 * onFinished exactly once.
 */
package media.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import camera.frame.FramePacket;
import media.recorder2.MediaMuxerManager;
import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.ThreadBiz;

import static org.robolectric.Shadows.shadowOf;

/**
 * A recording's audio path with the platform codec and muxer (Robolectric's): captured PCM goes
 * through the AAC encoder into the muxer's audio track; the muxer starts once the track is there
 * and finishes the file when the pipeline is released.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioRecordPipelineTest {

    @Test
    public void capturedAudioEndsUpInTheFile() throws Exception {
        // The codec copies each input buffer to its output unchanged. Its buffers are 64 KiB, so
        // each 2048-byte packet fits in one input buffer.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio.mp4");
        MediaMuxerManager muxer = new MediaMuxerManager(file.getPath(), 0, 0, false,
                HandlerBuilder.ofMain(ThreadBiz.QUAVEFEN).create(), "");
        // onFinished adds 1 and onFailed adds 100, so a final value of 1 means one finish and no
        // failure; a failure plus a finish would read 101.
        AtomicInteger finished = new AtomicInteger();
        muxer.setMuxerCallback(new MediaMuxerManager.MuxerCallback() {
            @Override
            public void onFinished() {
                finished.incrementAndGet();
            }

            @Override
            public void onFailed() {
                finished.addAndGet(100);
            }
        });

        AudioRecordPipeline pipeline = new AudioRecordPipeline();
        // prepare alone must leave the muxer stopped; only encoded output can bring its track in.
        assertTrue(pipeline.prepare(AudioRecordMode.SYSTEM_RECORD_MODE, new AudioEncodeParams(44100, 1, 16, 64000), 1f, muxer));
        assertFalse(muxer.isStarted());
        // Up to 200 packets, 20 ms apart (about 4 s at most), stopping as soon as the muxer
        // starts. Timestamps step by 23,000,000 per packet. 2048 bytes of 16-bit mono at 44,100 Hz
        // are 1024 samples, about 23.2 ms.
        for (int i = 0; i < 200 && !muxer.isStarted(); i++) {
            pipeline.onEvent(new FramePacket(ByteBuffer.wrap(new byte[2048]), 0, 2048, 0, 0, i * 23_000_000L));
            Thread.sleep(20);
        }
        assertTrue(muxer.isStarted());

        // release must stop the muxer. Idling the main looper runs the work posted there, so the
        // finish callback has fired before the checks.
        pipeline.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(muxer.isStarted());
        assertEquals(1, finished.get());
        assertTrue(file.exists());
    }
}
