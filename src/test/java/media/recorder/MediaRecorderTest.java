package media.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import app.camera.CameraFlags;
import app.camera.PreviewConfig;
import app.camera.RecordConfig;
import app.camera2.CameraSize;
import xmg.mobilebase.androidcamera.AudioRecorder;
import xmg.mobilebase.androidcamera.CameraController;
import xmg.mobilebase.androidcamera.CameraPreviewController;
import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;

/**
 * Video recording as the camera view drives it: the preview controller's recorder (MediaRecorder)
 * records into the app's cache with the platform codecs and muxer, reads the microphone while it
 * runs, and on stop tells the caller the file is ready; a second start while recording, and a
 * path outside the app's own folders, are refused with their codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaRecorderTest {

    private final AtomicInteger micReads = new AtomicInteger();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private CameraPreviewController preview;

    private final AudioRecorder.RecorderCallback callback = new AudioRecorder.RecorderCallback() {
        @Override
        public void onReady() {
            events.add("ready");
        }

        @Override
        public void onProgress(int errorCode) {
            events.add("error " + errorCode);
        }
    };

    @Before
    public void setUp() {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                micReads.incrementAndGet();
                return sizeInBytes;
            }
        });
        // Built as the camera view builds it (default flags keep the path check on).
        Application app = RuntimeEnvironment.getApplication();
        preview = CameraPreviewController.create(app, CameraFlags.newBuilder().setEnabled(false).setActive(false).build());
        preview.setXCamera(CameraController.create(app, PreviewConfig.newBuilder().setCameraVersion(1)
                .setPreviewSize(new CameraSize(720, 1280)).build()));
    }

    @After
    public void tearDown() {
        preview.destroy();
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void recordsFromMicrophoneAndReportsFileReadyOnStop() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tms_temp_video.mp4");
        AudioRecorder recorder = preview.getRecordController();
        recorder.startRecord(AudioRecordMode.SYSTEM_RECORD_MODE, RecordConfig.newBuilder().build(), out.getPath(), callback);
        assertTrue(recorder.isActive());
        await(() -> micReads.get() > 0);
        assertEquals("record", preview.getStateTracker().getStats().getMode());

        // A second start while recording is refused; the running recording goes on.
        recorder.startRecord(AudioRecordMode.SYSTEM_RECORD_MODE, RecordConfig.newBuilder().build(), out.getPath(), callback);
        await(() -> !events.isEmpty());
        assertEquals("error 1", events.get(0));
        assertTrue(recorder.isActive());

        recorder.release();
        await(() -> events.size() == 2);
        assertEquals("ready", events.get(1));
        assertFalse(recorder.isActive());
        assertTrue(out.exists());
        int reads = micReads.get();
        Thread.sleep(50);
        assertEquals(reads, micReads.get());
    }

    @Test
    public void pathOutsideAppFoldersOrEmptyIsRefused() throws Exception {
        AudioRecorder recorder = preview.getRecordController();
        recorder.startRecord(AudioRecordMode.SYSTEM_RECORD_MODE, RecordConfig.newBuilder().build(), "/sdcard/DCIM/v.mp4", callback);
        recorder.startRecord(AudioRecordMode.SYSTEM_RECORD_MODE, RecordConfig.newBuilder().build(), "", callback);
        await(() -> events.size() == 2);
        assertEquals("error 3", events.get(0));
        assertEquals("error 1", events.get(1));
        assertFalse(recorder.isActive());
        assertEquals(0, micReads.get());
    }
}
