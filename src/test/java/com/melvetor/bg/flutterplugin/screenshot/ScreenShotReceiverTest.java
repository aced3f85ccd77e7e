package com.melvetor.bg.flutterplugin.screenshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import screenshot.ScreenShotListenManager;

/**
 * On a MIUI phone the screenshot broadcast is the signal: a second later the newest picture of
 * the media store is looked up and told to the screenshot listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenShotReceiverTest {

    /** The media store, whose newest row is a screenshot taken now. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Pictures/Screenshots/Screenshot_9.png", System.currentTimeMillis(), 1080});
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

    /** The listen manager is one per process (and remembers whether it listens): start afresh. */
    @Before
    @After
    public void forgetManager() {
        ReflectionHelpers.setStaticField(ScreenShotListenManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ScreenShotListenManager.class, "listening", false);
    }

    @Test
    public void screenshotBroadcastLeadsToTheNewestPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        ShadowBuild.setBrand("Xiaomi");
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        List<String> told = new CopyOnWriteArrayList<>();
        ScreenShotListenManager manager = ScreenShotListenManager.getInstance();
        manager.addListener(told::add);
        manager.startListening(app);
        Thread.sleep(5);

        app.sendBroadcast(new Intent("miui.intent.TAKE_SCREENSHOT"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 200 && told.isEmpty(); i++) {
            Thread.sleep(25);
        }

        assertEquals("/sdcard/Pictures/Screenshots/Screenshot_9.png", told.get(0));
        manager.stopListening(app);
    }
}
