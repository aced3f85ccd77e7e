package xmg.mobilebase.av_converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import xmg.mobilebase.av_converter.controller.VideoMakerBuilder;

/**
 * Video compression as the Flutter video converter drives it: the editor SDK is not available, so
 * VideoMakerBuilder falls back to VideoConvertManager, which keeps a source that needs no
 * compression and reports a failed video stage through the result callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoConvertTest {

    private static String source(String name, String bitrate) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_BITRATE, bitrate);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "15000");
        return file.getAbsolutePath();
    }

    @Test
    public void lowBitrateSourceIsKeptAndBrokenSourceReportsStage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String dst = new File(app.getCacheDir(), "out.mp4").getAbsolutePath();
        final List<Bundle> results = new ArrayList<>();

        assertEquals("", VideoMakerBuilder.create(app, "comment").makeVideo("", dst));

        String small = source("small.mp4", "1000000");
        String kept = VideoMakerBuilder.create(app, "comment").setBitrateLimit(2000000)
                .setResultCallback(results::add).makeVideo(small, dst);
        assertEquals(small, kept);
        assertTrue(results.isEmpty());

        // Above the limit plus 500000 the source must be re-encoded; it holds no video track, so
        // the video task fails and the failure is reported with the video stage's code.
        String big = source("big.mp4", "8000000");
        assertNull(VideoMakerBuilder.create(app, "comment").setBitrateLimit(2000000)
                .setResultCallback(results::add).makeVideo(big, dst));
        assertEquals(1, results.size());
        assertEquals(10003, results.get(0).getInt("error_code"));
    }
}
