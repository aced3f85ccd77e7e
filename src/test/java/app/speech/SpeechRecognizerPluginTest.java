/*
 * Checks the speech recognizer channel registered by SpeechRecognizerPlugin.register, using an
 * ActivityStarter that only hands out the test activity. setUp marks the app's own process as
 * foreground in the shadow ActivityManager. With no recognition service, start and stop are
 * answered false and unknown methods notImplemented. With a service set as the default in secure
 * settings and resolvable by the package manager, startListening answers true, the recognizer is
 * given a free-form language model, and the first result is shown in the app's toast layout.
 */
package app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import app.activity.ActivityStarter;
import app.activity.OnActivityResultListener;
import app.config6.AppContext;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The speech recognizer channel as the Flutter host registers it: Dart asks to listen, the
 * platform recognizer (the system's default service) is started, and its top result is shown as
 * the app's toast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeechRecognizerPluginTest {

    /**
     * The channel name every dispatched call in this test goes to.
     */
    private static final String CHANNEL = "com.xunmeng.tms/speech_recognizer";

    private Activity activity;
    private FlutterEngine engine;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine(activity.getApplication());
        AppContext.setApplication(activity.getApplication());
        // the app is the process the user sees
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), Process.myPid(), null);
        // Only the importance is set on the process info, and the list given to the shadow holds
        // just this one process, for the app's own package and pid.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private void register() {
        // startActivityForResult is left empty, so anything that waits on an activity result would
        // never finish here; getActivity returns the test activity.
        SpeechRecognizerPlugin.register(new ActivityStarter() {
            @Override
            public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
            }

            @Override
            public Activity getActivity() {
                return activity;
            }
        }, engine.getDartExecutor());
    }

    /**
     * Dispatches with null arguments, then idles the main looper so a reply posted there is
     * recorded before returning; a call that never replies returns null.
     */
    private Object call(String method) {
        final Object[] answer = new Object[1];
        engine.getDartExecutor().dispatchMethodCall(CHANNEL, method, null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void error(String code, String message, Object details) {
                answer[0] = "error:" + message;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void withoutARecognitionServiceListeningIsRefused() {
        register();
        // With no recognition service registered, both start and stop answer false, and translate
        // is not a method the channel knows.
        assertEquals(false, call("startListening"));
        assertEquals(false, call("stopListening"));
        assertEquals("notImplemented", call("translate"));
    }

    @Test
    public void listensThroughTheDefaultServiceAndToastsTheTopResult() {
        ComponentName service = new ComponentName("com.example.asr", "com.example.asr.AsrService");
        // The default recognizer is stored in the secure setting as the component's flattened
        // name, here com.example.asr/com.example.asr.AsrService.
        Settings.Secure.putString(activity.getContentResolver(), "voice_recognition_service", service.flattenToString());
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        // The service must also answer the android.speech.RecognitionService intent, or the
        // platform still finds no recognition service even though the setting names one.
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("android.speech.RecognitionService"));
        register();

        assertEquals(true, call("startListening"));
        // The latest recognizer is the one created by startListening, and its last intent is the
        // one listening was started with.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent listening = shadowOf(recognizer).getLastRecognizerIntent();
        assertEquals("free_form", listening.getStringExtra("android.speech.extra.LANGUAGE_MODEL"));

        Bundle results = new Bundle();
        // Two candidates in ranked order; only the first, pick up order 42, is expected in the
        // toast.
        ArrayList<String> texts = new ArrayList<>();
        texts.add("pick up order 42");
        texts.add("pickup order");
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, texts);
        shadowOf(recognizer).triggerOnResults(results);
        // Idling lets results handled through the main looper show their toast before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view, so its text is read from the app's tv_toast_content view,
        // not from a standard toast message.
        TextView text = toast.getView().findViewById(com.melvetor.bg.R.id.tv_toast_content);
        assertEquals("pick up order 42", text.getText().toString());
        // After results arrive, stopListening must still answer with a Boolean; the test does not
        // fix its value.
        assertTrue(call("stopListening") instanceof Boolean);
    }
}
