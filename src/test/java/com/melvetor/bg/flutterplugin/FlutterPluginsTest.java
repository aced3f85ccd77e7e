package com.melvetor.bg.flutterplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.AlarmClock;

import androidx.exifinterface.media.ExifInterface;

import com.melvetor.bg.flutterplugin.alarmClock.AlarmClockPlugin;
import com.melvetor.bg.flutterplugin.audio_recorder.WavRecorder;
import com.melvetor.bg.flutterplugin.audio_recorder.WavRecorderPlugin;
import com.melvetor.bg.flutterplugin.battery.FlutterBatteryPlugin;
import com.melvetor.bg.flutterplugin.navigate.FlutterNavigatePlugin;
import com.melvetor.bg.flutterplugin.navigate.NavigateHelper;
import com.melvetor.bg.flutterplugin.pdd_gallery_saver_plugin.LatestImageFinder;
import com.melvetor.bg.flutterplugin.pdd_gallery_saver_plugin.PddGallerySaverPlugin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import app.activity.ActivityStarter;
import app.activity.OnActivityResultListener;
import app.config6.AppContext;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import listener.ListenerRegistry;
import listener.TimeListener;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The Flutter plugins of this folder as the host registers them on an engine: a call from Dart
 * reaches the plugin through its channel and the answer (or what the plugin sends to Dart) comes
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlutterPluginsTest {

    private FlutterEngine engine;
    private Activity activity;
    private ActivityStarter starter;

    private Context previousContext;

    @Before
    public void setUp() {
        // The app's start sets the context holder.
        previousContext = AppContext.getContext();
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        starter = new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, OnActivityResultListener resultListener) {
                activity.startActivity(intent);
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        };
    }

    @After
    public void tearDown() {
        AppContext.setApplication((Application) previousContext);
    }

    @Test
    public void alarmClockAsksTheClockAppForTheAlarm() {
        AlarmClockPlugin.register(starter, engine.getDartExecutor());
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 45);
        Map<String, Object> args = new HashMap<>();
        args.put("alarmTime", at.getTimeInMillis());
        args.put("alarmMessage", "depart");

        Answer answer = call("/alarmClock", "setOneTimeAlarmClock", args);

        assertEquals(Boolean.TRUE, answer.value);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AlarmClock.ACTION_SET_ALARM, started.getAction());
        assertEquals(7, started.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(45, started.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("depart", started.getStringExtra(AlarmClock.EXTRA_MESSAGE));
    }

    @Test
    public void alarmClockWithoutTimeAnswersFalse() {
        AlarmClockPlugin.register(starter, engine.getDartExecutor());

        Answer answer = call("/alarmClock", "setOneTimeAlarmClock", new HashMap<String, Object>());

        assertEquals(Boolean.FALSE, answer.value);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pushClickIntentNavigatesTheFlutterPage() {
        FlutterNavigatePlugin.registerWith(starter, engine.getDartExecutor());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NavigateHelper.dispatchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://orders/42")));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains(
                "[to dart] com.melvetor.bg/navigate navigateFlutterPage {\"url\":\"app://orders/42\"}"));
    }

    @Test
    public void batteryChangesReachDartWhileTheScreenIsAttached() {
        // As the host screen does: the engine is the current one, the plugin is on it and on the
        // screen.
        long engineHash = engine.hashCode();
        FlutterEngineManager.getInstance().attachEngine(engineHash);
        FlutterBatteryPlugin battery = new FlutterBatteryPlugin();
        engine.getPlugins().add(battery);
        engine.getActivityControlSurface().attachToActivity(activity, null);
        try {
            String sent = printedToDart(() -> activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100)
                    .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)));
            assertTrue(sent, sent.contains("[to dart] com.xunmeng.tms/flutter_battery batteryChange"));
            assertTrue(sent, sent.contains("\"powerValue\":57.0"));
            assertTrue(sent, sent.contains("\"chargeStatus\":true"));

            engine.getActivityControlSurface().detachFromActivity();
            assertEquals("", printedToDart(() -> activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100))));
        } finally {
            engine.getPlugins().remove(FlutterBatteryPlugin.class);
            FlutterEngineManager.getInstance().detachEngine(engineHash);
        }
    }

    /** What the native side sent to Dart while action ran (the Flutter stand-in prints it). */
    private static String printedToDart(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            action.run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        StringBuilder toDart = new StringBuilder();
        for (String line : printed.toString().split("\n")) {
            if (line.startsWith("[to dart]")) {
                toDart.append(line).append('\n');
            }
        }
        return toDart.toString();
    }

    @Test
    public void abConfigAnswersFromTheRemoteConfigWithDartsDefaults() {
        FlutterAbConfigPlugin.register(engine, new ListenerRegistry() {
            @Override
            public void addListener(TimeListener listener) {
            }

            @Override
            public void removeListener(TimeListener listener) {
            }
        });
        Map<String, Object> keys = new HashMap<>();
        keys.put("new_scan_page", true);
        keys.put("old_scan_page", false);

        assertEquals(keys, call("/flutter_ab_config", "batchIsFlowControl", Collections.singletonMap("keyMap", keys)).value);
        Map<String, Object> getInt = new HashMap<>();
        getInt.put("key", "scan.max_count");
        getInt.put("defValue", 5);
        assertEquals(5, call("/flutter_ab_config", "getInt", getInt).value);
        // a default of the wrong type (Dart sent a long) falls back to 0
        getInt.put("defValue", 5L);
        assertEquals(0, call("/flutter_ab_config", "getInt", getInt).value);
    }

    @Test
    public void gallerySaverWritesTheSecretCodeAndPlaceIntoThePhoto() throws Exception {
        PddGallerySaverPlugin.register(starter, engine.getDartExecutor());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "jpg", photo);
        Map<String, Object> args = new HashMap<>();
        args.put("path", photo.getPath());
        args.put("secretCode", "S-42");
        args.put("latitude", "31.2304");
        args.put("longitude", "121.4737");

        assertEquals(Boolean.TRUE, callAndWait("/pdd_gallery_saver_plugin", "setImageExif", args));

        ExifInterface exif = new ExifInterface(photo.getPath());
        assertEquals("S-42", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        double[] latLong = exif.getLatLong();
        assertEquals(31.2304, latLong[0], 1e-4);
        assertEquals(121.4737, latLong[1], 1e-4);
    }

    /** With no secret code or model given, the newest of several videos is found, not the oldest. */
    @Test
    public void latestImageWithoutSecretCodeIsTheNewestVideo() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "videos");
        assertTrue(dir.mkdirs());
        for (int i = 0; i < 3; i++) {
            File video = new File(dir, "v" + i + ".mp4");
            assertTrue(video.createNewFile());
            assertTrue(video.setLastModified(1_700_000_000_000L + i * 1000L));
        }
        assertEquals("v2.mp4", LatestImageFinder.getLatestImage(dir.getPath(), null, null, null, 10, 60_000).getName());
    }

    @Test
    public void keyStoreGivesBackWhatDartPut() {
        // The stores open as the app's start opens them (TmsApplicationLike initializes MMKV), on a
        // device with free storage (below 10 MiB free MMKVCompat opens every store read-only).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // (MMKVCompat keeps the free space it last measured: measure again)
        ReflectionHelpers.setStaticField(MMKVCompat.class, "hasChange", false);
        MMKVCompat.init(RuntimeEnvironment.getApplication(), "com.melvetor.bg", true, false, false, new Initializer() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void loadSo(String soName) {
            }
        });
        FlutterKeyStorePlugin.register(engine.getDartExecutor());
        Map<String, Object> put = new HashMap<>();
        put.put("moduleId", "orders");
        put.put("key", "lastStore");
        put.put("value", 42);
        assertEquals(Boolean.TRUE, call("/flutter_key_store", "putInt", put).value);

        Map<String, Object> get = new HashMap<>();
        get.put("moduleId", "orders");
        get.put("key", "lastStore");
        get.put("defValue", 0);
        assertEquals(42L, call("/flutter_key_store", "getInt", get).value);
        get.put("moduleId", "other");
        assertEquals(0L, call("/flutter_key_store", "getInt", get).value);

        Map<String, Object> grays = new HashMap<>();
        grays.put("bizId", 12);
        grays.put("grayMap", Collections.singletonMap("newScan", true));
        assertEquals(Boolean.TRUE, call("/flutter_key_store", "writeGraysToMmkv", grays).value);
        assertEquals(Collections.singletonMap("newScan", true),
                call("/flutter_key_store", "readGraysFromMmkv", Collections.singletonMap("bizId", 12)).value);
    }

    @Test
    public void wavRecorderRecordsAWavFile() throws Exception {
        WavRecorderPlugin.register(starter, engine);

        assertEquals(null, call("/flutter_wav_recorder", "startWavRecord", new HashMap<String, Object>()).value);
        Map<?, ?> stopped;
        try {
            assertEquals(Boolean.TRUE, call("/flutter_wav_recorder", "isWavRecord", null).value);
            Thread.sleep(100);
            // the recorder's own thread writes the audio: on a busy machine it may start late
            File recording = new File((String) ReflectionHelpers.getStaticField(WavRecorder.class, "filePath"));
            for (int i = 0; i < 100 && recording.length() <= 44; i++) {
                Thread.sleep(50);
            }
        } finally {
            stopped = (Map<?, ?>) call("/flutter_wav_recorder", "stopWavRecord", null).value;
        }

        assertEquals(Boolean.FALSE, call("/flutter_wav_recorder", "isWavRecord", null).value);
        File wav = new File((String) stopped.get("path"));
        assertTrue(wav.getPath(), wav.isFile());
        byte[] header = new byte[12];
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            file.readFully(header);
        }
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(header, 8, 4, "US-ASCII"));
        long riffSize = (header[4] & 0xff) | (header[5] & 0xff) << 8 | (header[6] & 0xff) << 16 | (long) (header[7] & 0xff) << 24;
        assertEquals(wav.length() - 8, riffSize);
        // 16 kHz mono 16-bit is 32000 bytes a second: about 0.1 s was recorded, not more.
        assertTrue(String.valueOf(wav.length()), wav.length() > 44 && wav.length() < 44 + 32000);
    }

    @Test
    public void wavRecorderStopWithoutRecordingIsAnError() {
        WavRecorderPlugin.register(starter, engine);

        Answer answer = call("/flutter_wav_recorder", "stopWavRecord", null);

        assertEquals("-1:stop error", answer.value);
    }

    /** The registered channel whose name ends with suffix. */
    private String channel(String suffix) {
        for (String name : engine.getDartExecutor().getChannels()) {
            if (name.endsWith(suffix)) {
                return name;
            }
        }
        throw new AssertionError("no channel " + suffix + " in " + engine.getDartExecutor().getChannels());
    }

    private Answer call(String channelSuffix, String method, Object args) {
        Answer answer = new Answer();
        engine.getDartExecutor().dispatchMethodCall(channel(channelSuffix), method, args, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no answer to " + method, answer.answered);
        assertFalse(answer.notImplemented);
        return answer;
    }

    /** As call, for a plugin that answers from a worker: waits (at most 10 s) for the answer. */
    private Object callAndWait(String channelSuffix, String method, Object args) throws InterruptedException {
        Answer answer = new Answer();
        engine.getDartExecutor().dispatchMethodCall(channel(channelSuffix), method, args, answer);
        for (int i = 0; i < 400 && !answer.answered; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer to " + method, answer.answered);
        return answer.value;
    }

    private static final class Answer implements MethodChannel.Result {
        boolean answered;
        boolean notImplemented;
        Object value;

        @Override
        public void success(Object result) {
            answered = true;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answered = true;
            value = errorCode + ":" + errorMessage;
        }

        @Override
        public void notImplemented() {
            answered = true;
            notImplemented = true;
        }
    }
}
