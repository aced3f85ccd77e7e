/*
 * Watches the MediaStore image, video and files tables and reports newly written screenshot or
 * screen-recording paths to registered listeners. startListening records a start time, clears the
 * path history and registers five ContentObservers, plus a broadcast receiver when
 * RomUtil.isMiui() is true. When the app is not in the background, each observer hands its URI to
 * handleMediaChange on a background task. That method reads the newest row, and handleMediaRow
 * reports it only if isScreenshot accepts it and isDuplicate has not seen the path. stopListening
 * unregisters everything and resets the start time and history, so the two calls are meant to
 * alternate.
 */
package screenshot;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import app.config6.AppContext;

import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.flutterplugin.screenshot.ScreenShotReceiver;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

import app.thread.ThreadUtil2;

/**
 * 监听媒体库变化，识别截屏/录屏文件并通知监听者
 */
public class ScreenShotListenManager {

    /**
     * The files table of the "external" volume, which startListening registers without descendant
     * notifications, unlike the four media URIs.
     */
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");

    /**
     * handleMediaChange looks these columns up by name with getColumnIndex, so their order here
     * does not matter.
     */
    private final String[] PROJECTION = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH
    };

    /**
     * Matching is a substring test against the lowercased path, so every Latin entry must itself
     * be lowercase to ever match. The Chinese entries are unaffected by lowercasing.
     */
    private final String[] SCREENSHOT_KEYWORDS = new String[]{
            "com.melvetor.bg",
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap",
            "截屏",

            // 录屏
            "screenrecord", "screen_record", "screen-record", "screen record", "录屏"
    };

    /**
     * DATE_TAKEN is compared with System.currentTimeMillis(), so it is treated as epoch
     * milliseconds.
     */
    private final long MAX_IMAGE_AGE_MS = TimeUnit.SECONDS.toMillis(10); // 10 秒内
    private final int MAX_HISTORY_SIZE = 20; // 最多记录 20 条截图

    /**
     * The checks run in order: recency first, then a non-empty path, then the keywords. For
     * example, "/sdcard/Pictures/Screenshots/Screenshot_1.png" lowercases to a path containing
     * "screenshot" and passes if it is recent enough.
     */
    private boolean isScreenshot(String path, long dateTaken, int width) {

        // Rows taken before listening started are rejected, and so are rows older than the window.
        // Example: with now = 15000 and dateTaken = 4000, the age is 11000 > 10000, so the row is
        // rejected. With dateTaken = 6000, the age is 9000 and the row passes.
        if (dateTaken < startTime || (System.currentTimeMillis() - dateTaken) > MAX_IMAGE_AGE_MS) {
            Log.info(TAG, "checkScreenShot: it is not recent image");
            return false;
        }

        if (TextUtils.isEmpty(path)) {
            Log.info(TAG, "checkScreenShot: data is empty");
            return false;
        }

        String lowerPath = path.toLowerCase();
        for (String keyword : SCREENSHOT_KEYWORDS) {
            if (lowerPath.contains(keyword)) {
                return true;
            }
        }

        Log.info(TAG, "checkScreenShot: image name is invalid");
        return false;
    }

    /**
     * A FIFO of at most MAX_HISTORY_SIZE paths that have already been reported. isDuplicate fills
     * it, and startListening and stopListening empty it.
     */
    private final Queue<String> recentPaths = new LinkedList<>();
    private Set<String> handledPaths = new HashSet<>();

    private static final String TAG = "ScreenShotListenManager";
    /**
     * volatile makes the instance built inside the lock in getInstance visible to threads that
     * read it without locking.
     */
    private static volatile ScreenShotListenManager instance;
    /**
     * Registered only on MIUI. receiverRegistered records this so stopListening unregisters only
     * what was registered.
     */
    private ScreenShotReceiver screenShotReceiver = new ScreenShotReceiver();
    private boolean receiverRegistered = false;

    /**
     * Guards startListening and stopListening against repeated calls, so observers are not
     * registered or unregistered twice.
     */
    private static boolean listening = false;
    /**
     * Listeners are called in insertion order. addListener does not check for duplicates, so a
     * listener added twice is called twice.
     */
    private List<ScreenShotListener> listeners = new ArrayList<>();

    private ContentResolver resolver;
    /**
     * Lower bound for an accepted DATE_TAKEN. It is set when listening starts and reset to 0 when
     * listening stops.
     */
    private long startTime;
    /**
     * The observers are kept so that stopListening can unregister them, and each is nulled
     * afterwards.
     */
    private MediaObserver internalImageObserver; //内存图片
    private MediaObserver externalImageObserver; //外存图片
    private MediaObserver internalVideoObserver; //内存视频
    private MediaObserver externalVideoObserver; //外存视频
    private MediaObserver filesObserver;

    /**
     * Lazily creates the single manager with double-checked locking, so concurrent first calls
     * still build only one instance.
     */
    public static ScreenShotListenManager getInstance() {


        if (instance == null) {
            synchronized (ScreenShotListenManager.class) {
                if (instance == null) {
                    instance = new ScreenShotListenManager();
                }
            }
        }


        return instance;
    }

    private ScreenShotListenManager() {
        Log.info(TAG, "init");
    }

    private void handleMediaRow(String data, long dateTaken, int width) {
        Log.info(TAG, "handleMediaRowData: data = %s", data);

        // isDuplicate is consulted only after isScreenshot passes, so rejected rows never enter
        // the history. The same file can trigger several observers (for example the image and
        // files tables), and the history stops the repeat report.
        if (isScreenshot(data, dateTaken, width)) {
            if (!isDuplicate(data)) {
                notifyListeners(data);
            }
        }
    }

    /**
     * Besides answering, this records a new path. Example: when 20 paths are held, a new one
     * evicts the oldest, so that oldest path would be reported again if it reappeared.
     */
    private boolean isDuplicate(String path) {
        if (recentPaths.contains(path)) {
            return true;
        }

        // 如果超过最大容量，剔除最早的
        if (recentPaths.size() >= MAX_HISTORY_SIZE) {
            recentPaths.poll(); // 移除最早一条
        }

        recentPaths.offer(path); // 加入新路径
        return false;
    }

    /**
     * 查询最新一条媒体记录，符合条件时通知监听者
     */
    public void handleMediaChange(Uri contentUri) {
        // The cursor is closed in finally, whether the row is used, skipped or an exception is
        // thrown.
        Cursor cursor = null;
        try {
            // The query asks for only the row with the highest _ID, so each change checks
            // just the newest entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 on, sort and limit are passed as Bundle query arguments.
                Bundle queryArgs = new Bundle();
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        new String[]{MediaStore.Images.ImageColumns._ID});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                cursor = resolver.query(contentUri, PROJECTION, queryArgs, null);
            } else {
                // Older releases get the limit appended to the sort-order string.
                cursor = resolver.query(contentUri, PROJECTION, null, null,
                        MediaStore.Images.ImageColumns._ID + " desc limit 1");
            }

            // ContentResolver.query may return null, and then nothing is reported.
            if (cursor == null) {
                Log.error(TAG, "handleMediaContentChange: cursor is null");
                return;
            }
            // An empty table leaves no row to check.
            if (!cursor.moveToFirst()) {
                Log.error(TAG, "handleMediaContentChange: can not move first");
                return;
            }

            int index_data = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int index_date_taken = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int index_width = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            String data = cursor.getString(index_data);

            long dateTaken = cursor.getLong(index_date_taken);

            int width = cursor.getInt(index_width);
            handleMediaRow(data, dateTaken, width);

        } catch (Exception e) {
            Log.errorWithThrowable(TAG, "handleMediaContentChange", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Calls every listener synchronously on the caller's thread, which is the background task
     * started by MediaObserver. The method always returns true.
     */
    public boolean notifyListeners(String path) {
        Log.info(TAG, "notifyOnShot: imagePath = %s", path);
        if ((listeners.size()) > 0) {
            for (int i = 0; i < listeners.size(); i++) {
                ScreenShotListener listener = listeners.get(i);
                listener.onScreenShot(path);
            }
        }
        return true;
    }

    @MainThread
    public void startListening(@Nullable Context context) {
        // A null context leaves the manager unchanged.
        if (context == null) {
            Log.info(TAG, "context is null");
            return;
        }

        if (listening) return;

        // The remote switch defaults to true. When it is off, nothing is registered and listening
        // stays false, so a later call checks the switch again.
        boolean enable = ModuleApi.getApi(RemoteConfigApi.class).getBoolean("common.screenshot_plugin_enable", true);
        Log.info(TAG, "common.screenshot_plugin_enable = %s", enable);
        if (!enable) {
            return;
        }

        // Stored for handleMediaChange queries and for the unregistering in stopListening.
        resolver = context.getContentResolver();

        if (RomUtil.isMiui()) {
            // 动态注册截屏广播
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.CAPTURE_SCREENSHOT");
            filter.addAction("miui.intent.TAKE_SCREENSHOT");
            context.registerReceiver(screenShotReceiver, filter);
            receiverRegistered = true;
        }

        // 记录开始监听的时间戳
        Log.info(TAG, "startListening");

        // History and startTime are reset before any observer is registered, so the first change
        // is already judged against the new start time.
        recentPaths.clear();
        startTime = System.currentTimeMillis();


        // 创建MediaContentObserver
        internalImageObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new Handler());
        // The no-argument Handler binds to the calling thread's Looper, which is the main thread
        // under @MainThread, so onChange is delivered there.
        externalImageObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new Handler());

        internalVideoObserver = new MediaObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, new Handler());
        externalVideoObserver = new MediaObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new Handler());

        filesObserver = new MediaObserver(FILES_URI, new Handler());

        // 注册MediaContentObserver
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalImageObserver);
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalImageObserver);

        resolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, internalVideoObserver);
        resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, externalVideoObserver);

        // With notifyForDescendants false, this observer hears changes to FILES_URI itself, not to
        // its sub-URIs.
        resolver.registerContentObserver(FILES_URI, false, filesObserver);

        // Set last, so any early return above leaves listening false.
        listening = true;
    }

    @MainThread
    public void stopListening(@Nullable Context context) {
        // A null context returns before anything is unregistered, so listening stays true.
        if (context == null) {
            Log.info(TAG, "context is null");
            return;
        }

        if (!listening) return;

        Log.info(TAG, "stopListening");

        // Each observer is unregistered in its own try block, so one failure does not skip the
        // rest, and the field is nulled either way.
        if (internalImageObserver != null) {
            try {
                resolver.unregisterContentObserver(internalImageObserver);
            } catch (Throwable t) {
                Log.errorWithThrowable(TAG, "unregisterContentObserver mInternalObserver", t);
            }
            internalImageObserver = null;
        }
        if (externalImageObserver != null) {
            try {
                resolver.unregisterContentObserver(externalImageObserver);
            } catch (Throwable t) {
                Log.errorWithThrowable(TAG, "unregisterContentObserver mExternalObserver", t);
            }
            externalImageObserver = null;
        }

        if (internalVideoObserver != null) {
            try {
                resolver.unregisterContentObserver(internalVideoObserver);
            } catch (Throwable t) {
                Log.errorWithThrowable(TAG, "unregisterContentObserver mExternalObserver1", t);
            }

            internalVideoObserver = null;
        }

        if (externalVideoObserver != null) {
            try {
                resolver.unregisterContentObserver(externalVideoObserver);
            } catch (Throwable t) {
                Log.errorWithThrowable(TAG, "unregisterContentObserver mExternalObserver2", t);
            }

            externalVideoObserver = null;
        }

        if (filesObserver != null) {
            try {
                resolver.unregisterContentObserver(filesObserver);
            } catch (Throwable t) {
                Log.errorWithThrowable(TAG, "unregisterContentObserver mObserver", t);
            }

            filesObserver = null;
        }

        if (RomUtil.isMiui()) {
            // 解注册截屏广播
            if (receiverRegistered) {
                try {
                    context.unregisterReceiver(screenShotReceiver);
                    receiverRegistered = false;
                } catch (Throwable t) {
                    Log.errorWithThrowable(TAG, "unregisterReceiver mShotReceiver", t);
                }
            }
        }

        // 清空初始时间和路径记录
        startTime = 0;
        recentPaths.clear();
        // After this, a later startListening can register fresh observers.
        listening = false;
    }

    public void addListener(ScreenShotListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ScreenShotListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Receives the matched file path on the thread that runs notifyListeners.
     */
    public interface ScreenShotListener {

        void onScreenShot(String path);
    }

    /**
     * An inner class, so each observer calls handleMediaChange on the enclosing manager.
     */
    private class MediaObserver extends ContentObserver {

        /**
         * The URI this observer was registered for. handleMediaChange queries this one, not any
         * URI the change reports.
         */
        private Uri uri;

        MediaObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only changes seen while the app is in the foreground are handled (a screenshot of the
            // app's own page); background changes are logged and dropped.
            boolean backGround = AppNameUtil.isBackground(AppContext.getContext());
            Log.info(TAG, "onChange, uri %s", uri);
            super.onChange(selfChange);
            if (!backGround) {
                MediaObserver mediaObserver = this;
                // The query runs through ThreadUtil2.runInBackground rather than on the handler's
                // thread.
                ThreadUtil2.runInBackground(mediaObserver::handleChange);
            }
        }

        private void handleChange() {
            handleMediaChange(uri);
        }
    }
}
