package screenshot;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Screenshot detection once listening has started: the newest media row counts when its path
 * names a screenshot and it was taken within the last ten seconds, and each path is told once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenShotListenManagerTest {

    /** The media store, holding one newest row that the test sets. */
    public static class MediaProvider extends ContentProvider {
        static String path;
        static long dateTaken;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path, dateTaken, 1080});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The media store as since Android 11, which refuses a LIMIT written into the sort order. */
    public static class StrictMediaProvider extends MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (sortOrder != null && sortOrder.toLowerCase().contains("limit")) {
                throw new IllegalArgumentException("Invalid token limit");
            }
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    private static void newestRow(String path, long dateTaken) {
        MediaProvider.path = path;
        MediaProvider.dateTaken = dateTaken;
        ScreenShotListenManager.getInstance().handleMediaChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    @Test
    public void recentScreenshotsAreToldOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ScreenShotListenManager manager = ScreenShotListenManager.getInstance();
        List<String> told = new ArrayList<>();
        manager.addListener(told::add);
        manager.startListening(app);
        Thread.sleep(5);
        long now = System.currentTimeMillis();

        newestRow("/sdcard/Pictures/Screenshots/Screenshot_1.png", now);
        newestRow("/sdcard/Pictures/Screenshots/Screenshot_1.png", now);
        newestRow("/sdcard/DCIM/Camera/IMG_2.jpg", now);
        newestRow("/sdcard/Pictures/Screenshots/Screenshot_3.png", now - 20_000);
        newestRow("/sdcard/Movies/ScreenRecord_4.mp4", now);

        List<String> expected = new ArrayList<>();
        expected.add("/sdcard/Pictures/Screenshots/Screenshot_1.png");
        expected.add("/sdcard/Movies/ScreenRecord_4.mp4");
        assertEquals(expected, told);
        manager.stopListening(app);
    }

    @Test
    public void screenshotIsToldByTheMediaStoreOfAndroid11() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(StrictMediaProvider.class, MediaStore.AUTHORITY);
        ScreenShotListenManager manager = ScreenShotListenManager.getInstance();
        List<String> told = new ArrayList<>();
        manager.addListener(told::add);
        manager.startListening(app);
        Thread.sleep(5);

        newestRow("/sdcard/Pictures/Screenshots/Screenshot_5.png", System.currentTimeMillis());

        List<String> expected = new ArrayList<>();
        expected.add("/sdcard/Pictures/Screenshots/Screenshot_5.png");
        assertEquals(expected, told);
        manager.stopListening(app);
    }
}
