package app.videoconvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.config6.AppContext;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Flutter video converter channel as the host registers it: the duration of a video is read
 * from its metadata, a thumbnail is written from its frame off the main thread and answered
 * there, and a compress of a file that is not there is refused before any work starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoConverterChannelTest {

    private static Object call(FlutterEngine engine, String method, Map<String, Object> args) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>("none");
        engine.getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_video_converter", method, args,
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        answer.set(result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        answer.set("error:" + message);
                    }

                    @Override
                    public void notImplemented() {
                        answer.set("notImplemented");
                    }
                });
        for (int i = 0; i < 200 && "none".equals(answer.get()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return answer.get();
    }

    @Test
    public void durationThumbnailAndRefusedCompress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        FlutterEngine engine = new FlutterEngine(app);
        VideoConverterChannel.register(null, engine.getDartExecutor());

        File clip = new File(app.getCacheDir(), "clip.mp4");
        assertTrue(clip.createNewFile());
        String video = clip.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000");
        ShadowMediaMetadataRetriever.addFrame(video, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Map<String, Object> args = new HashMap<>();
        args.put("videoPath", video);
        assertEquals("15000", call(engine, "videoMetaData", args));

        File thumb = new File(app.getCacheDir(), "thumb.jpg");
        args.put("outputPath", thumb.getAbsolutePath());
        assertEquals(true, call(engine, "getVideoThumbnail", args));
        assertTrue(thumb.length() > 0);

        Map<String, Object> compress = new HashMap<>();
        compress.put("sourcePath", new File(app.getCacheDir(), "missing.mp4").getAbsolutePath());
        compress.put("outputPath", new File(app.getCacheDir(), "out.mp4").getAbsolutePath());
        assertEquals(false, call(engine, "compress", compress));
    }
}
