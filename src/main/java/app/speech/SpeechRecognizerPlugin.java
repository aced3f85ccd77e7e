/*
 * Bridges a Flutter method channel to an Android SpeechRecognizer so Dart code can check
 * availability and start or stop listening. register keeps one shared static instance, and the
 * constructor picks a recognition service at once by matching the system's configured voice
 * service against the installed ones. Recognition text is not returned through the channel call;
 * the listener shows the top hypothesis of final and partial results as a toast. If setup finds no
 * usable service, the recognizer stays null and the start and stop calls answer false.
 */
package app.speech;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;
import app.toast.ToastUtil;

import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpeechRecognizerPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Single live plugin; register replaces it and destroys the previous recognizer first.
     */
    private static SpeechRecognizerPlugin instance;

    private MethodChannel channel;

    private final ActivityStarter host;

    /**
     * Stays null whenever setupRecognizer returns early; onMethodCall checks for that before each
     * start or stop.
     */
    private SpeechRecognizer recognizer;

    public SpeechRecognizerPlugin(ActivityStarter host) {
        this.host = host;
        setupRecognizer();
    }

    /**
     * Reads the system's configured recognition service, then lists installed recognition services
     * to decide which one the recognizer binds to, and attaches the listener.
     */
    private void setupRecognizer() {
        String value = Settings.Secure.getString(host.getActivity().getContentResolver(),
                "voice_recognition_service");

        Log.d("FlutterSpeechRecognizerPlugin", "voice_recognition_service : " + value);
        ComponentName serviceComponent = null;
        // A missing or empty setting ends setup here, as does a value that cannot be parsed as a
        // component name.
        if (!TextUtils.isEmpty(value)) {
            serviceComponent = ComponentName.unflattenFromString(value);
            if (serviceComponent == null) {
                Log.d("FlutterSpeechRecognizerPlugin", "voice_recognition_service component == null");
                return;
            } else {
                Log.d("FlutterSpeechRecognizerPlugin", "serviceComponent : " + serviceComponent.toShortString());
            }
        } else {
            return;
        }
        List<ResolveInfo> list = null;
        // From API 23 MATCH_ALL lists every matching service, not only those declaring the default
        // category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            list = host.getActivity().getPackageManager().queryIntentServices(new Intent("android.speech.RecognitionService"), PackageManager.MATCH_ALL);
        } else {
            list = host.getActivity().getPackageManager().queryIntentServices(new Intent("android.speech.RecognitionService"), PackageManager.MATCH_DEFAULT_ONLY);
        }

        if (list == null || list.size() == 0) {
            Log.d("FlutterSpeechRecognizerPlugin", "No recognition services installed");
            return;
        } else {
            Iterator<ResolveInfo> iterator = list.iterator();
            boolean defaultServiceExist = false;
            ComponentName defaultServiceName = null;

            // Stops at the first service whose package equals the configured one. Until then each
            // service overwrites defaultServiceName, so with no match it holds the last listed
            // service: for services A then B and a configured package C, B is used.
            while(iterator.hasNext()) {
                ResolveInfo resolveInfo = iterator.next();
                Log.d("FlutterSpeechRecognizerPlugin", "\t" + resolveInfo.loadLabel(host.getActivity().getPackageManager()) + ": " + resolveInfo.serviceInfo.packageName + "/" + resolveInfo.serviceInfo.name);
                if (resolveInfo.serviceInfo.packageName.equals(serviceComponent.getPackageName())) {
                    defaultServiceExist = true;
                    break;
                }

                defaultServiceName = new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);
            }

            Log.d("FlutterSpeechRecognizerPlugin", "isRecognitionAvailable: " + SpeechRecognizer.isRecognitionAvailable(host.getActivity()));
            // A match uses the system default service; otherwise the recognizer is bound
            // explicitly to the fallback component chosen in the loop.
            if (defaultServiceExist) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(host.getActivity());

            } else {
                recognizer = SpeechRecognizer.createSpeechRecognizer(host.getActivity(), defaultServiceName);
            }

            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle bundle) {
                    Log.d("FlutterSpeechRecognizerPlugin", "onReadyForSpeech");
                }

                @Override
                public void onBeginningOfSpeech() {
                    Log.d("FlutterSpeechRecognizerPlugin", "onBeginningOfSpeech");
                }

                @Override
                public void onRmsChanged(float v) {

                }

                @Override
                public void onBufferReceived(byte[] bytes) {

                }

                @Override
                public void onEndOfSpeech() {
                    Log.d("FlutterSpeechRecognizerPlugin", "onEndOfSpeech");
                }

                @Override
                public void onError(int i) {
                    Log.d("FlutterSpeechRecognizerPlugin", "onError, %s", i);
                }

                @Override
                public void onResults(Bundle bundle) {
                    // Only the first, highest-ranked hypothesis is shown; a null or empty list, or
                    // an empty string, shows nothing.
                    ArrayList<String> results = bundle.getStringArrayList("results_recognition");
                    if(results != null && results.size() > 0) {
                        String resultStr =  results.get(0);
                        if (StringUtil.isNotEmpty(resultStr)) {
                            ToastUtil.showToast(resultStr);
                        }
                    }

                }

                @Override
                public void onPartialResults(Bundle bundle) {
                    // Partial results arrive because startListening requests them, so each update
                    // shows its own toast.
                    ArrayList<String> parcials = bundle.getStringArrayList("results_recognition");
                    if(parcials != null && parcials.size() > 0) {
                        String resultStr = parcials.get(0);
                        if (StringUtil.isNotEmpty(resultStr)) {
                            ToastUtil.showToast(resultStr);
                        }
                    }

                }

                @Override
                public void onEvent(int i, Bundle bundle) {

                }
            });
        }

    }

    public static void register(ActivityStarter activityStarter, BinaryMessenger messenger) {

        // With no messenger nothing changes, so any earlier instance and its recognizer stay in
        // place.
        if (messenger == null) {
            return;
        }
        MethodChannel channel = new MethodChannel(messenger, "com.xunmeng.tms/speech_recognizer");

        // Frees the old recognizer before the new instance creates another, so two do not stay
        // alive at once.
        if (instance != null && instance.recognizer != null) {
            instance.recognizer.destroy();
            instance.recognizer = null;
        }
        // The constructor runs setupRecognizer immediately, so the starter must already supply an
        // activity here.
        instance = new SpeechRecognizerPlugin(activityStarter);

        instance.channel = channel;

        channel.setMethodCallHandler(instance);

    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        if (methodCall.method.equals("isRecognitionAvailable")) {
            // True when any recognition service is installed, whether or not setup created a
            // recognizer.
            boolean isAvailable = SpeechRecognizer.isRecognitionAvailable(host.getActivity());
            result.success(isAvailable);

        } else if (methodCall.method.equals("startListening")) {
            if (recognizer == null) {
                result.success(false);
                return;
            }

            // Requests free-form language, partial results and at most three hypotheses; answering
            // true only means listening was requested, and the outcome comes through the listener.
            Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
            intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
            intent.putExtra("android.speech.extra.PARTIAL_RESULTS", true);
            intent.putExtra("android.speech.extra.MAX_RESULTS", 3);
            recognizer.startListening(intent);
            result.success(true);

        } else if (methodCall.method.equals("stopListening")) {
            if (recognizer == null) {
                result.success(false);
                return;
            }

            // Ends audio capture; speech captured so far is still recognized and delivered to
            // onResults.
            recognizer.stopListening();
            result.success(true);
        } else {
            // Any other method name is reported as not implemented to the Dart side.
            result.notImplemented();
        }
    }
}
