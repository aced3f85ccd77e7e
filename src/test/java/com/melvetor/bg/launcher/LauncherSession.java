package com.melvetor.bg.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.plugin.common.StandardMessageCodec;

/**
 * One run of the app under Robolectric, driven by {@link AppLauncher}. The manifest's application starts as Android
 * starts it; in the main process the launcher activity follows, and every activity that an activity starts is shown
 * in turn. Each screen is printed (the activity, then the id, class and text of its views). Then it takes actions, one
 * a line:
 * <pre>
 * open &lt;activity class&gt; [extras as JSON]
 * click &lt;view id name | row text&gt;               (a row of a list on screen, e.g. a list dialog's, by its text)
 * type &lt;view id name&gt; &lt;text&gt;
 * back
 * call &lt;channel&gt; &lt;method&gt; [arguments as JSON]   (to the handler the app registered on that Flutter channel;
 *                                                a string "bytes:&lt;file&gt;" is sent as that file's bytes, Dart's
 *                                                Uint8List; on flutter/platform_views "params" is sent encoded by the
 *                                                standard message codec, as Flutter sends creation params;
 *                                                an answer that comes after the wait is printed when it comes)
 * broadcast &lt;action&gt; [extras as JSON]
 * wait &lt;ms&gt;                                      (runs the main looper that long)
 * allow | deny                                   (answers the permission request on screen; on the app's settings
 *                                                screen allow switches on the permissions it asked for, back leaves it)
 * location &lt;latitude&gt; &lt;longitude&gt; [provider]   (the device's location service gets that fix; gps if none)
 * screen                                         (prints the current screen again)
 * </pre>
 * A dialog that shows is printed with the screen (until its activity is destroyed, as Android then removes its
 * windows); click and type reach its views first. Each toast is printed as it shows. A service of this process is
 * created when the app binds or starts it, as Android does.
 * The device has a back camera and a front one, each listing its JPEG and YUV output sizes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = LauncherSession.AppServices.class)
public class LauncherSession {

    private static final long ANSWER_TIMEOUT_MS = 5000;
    /** What a call shows when its answer has not come in time; the answer is printed when it comes. */
    private static final String NO_ANSWER_YET = "no answer within " + ANSWER_TIMEOUT_MS + " ms (printed when it comes)";

    /** The services of this process that the app started, and the id of the last start of each. */
    private static final Map<ComponentName, ServiceController<Service>> started = new HashMap<>();
    private static final Map<ComponentName, Integer> lastStart = new HashMap<>();
    private static String processName;
    /** Where the last fix put the device (null: no fix yet), and the location listeners that had a fix there. */
    private static Location position;
    private static final Set<LocationListener> located = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Deque<Shown> stack = new ArrayDeque<>();
    private Application app;
    private final List<Dialog> dialogsShown = new ArrayList<>();
    private ShadowActivity.IntentForResult permissionAsked;
    private Shown permissionAskedBy;
    private boolean permissionPrinted;
    /** How often the user denied each permission that the app asked for; a second denial is for good. */
    private final Map<String, Integer> denials = new HashMap<>();
    /** The app's settings screen (Settings.ACTION_APPLICATION_DETAILS_SETTINGS) is over the app's screen. */
    private boolean settingsShown;
    private int toastsPrinted;

    /** An activity on screen, and the request code it was started for (-1: none). */
    private static final class Shown {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        boolean channelsListed;

        Shown(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    @Test
    public void run() throws Exception {
        String packageName = com.melvetor.bg.R.class.getPackage().getName();
        String process = System.getProperty("launcher.process", "");
        // A device has free storage; Robolectric's StatFs reports none until told (the app's stores would turn read-only).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Android's runtime gives every process a default handler that logs an uncaught exception (and kills the app).
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.out.println("FATAL EXCEPTION in thread " + thread.getName() + ": " + e);
            e.printStackTrace(System.out);
        });
        // Android creates a service of the app when the app binds it and hands each bind that service's own binder;
        // Robolectric does so when told.
        System.setProperty("robolectric.bindRealServices", "true");
        processName = process.isEmpty() ? packageName : packageName + ":" + process;
        app = RuntimeEnvironment.getApplication();
        addCameras();
        startProcessComponents(processName);
        // Android's launch of the launcher activity stands in the main thread's queue right behind the application's
        // creation: in the main process it comes before what else is queued there.
        if (!process.isEmpty()) {
            idle(0);
        }
        System.out.println("== application " + app.getClass().getName() + " started, process " + processName);
        if (process.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
            List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
            if (launchers.isEmpty()) {
                System.out.println("no launcher activity in the manifest");
            } else {
                main.setClassName(packageName, launchers.get(0).activityInfo.name);
                show(main, -1);
            }
        }
        String script = System.getProperty("launcher.script", "");
        try (BufferedReader in = new BufferedReader(script.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(script))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    act(line);
                } catch (Throwable e) {
                    System.out.println("action failed: " + e);
                    e.printStackTrace(System.out);
                }
            }
        }
        System.out.println("== end of actions");
    }

    private void act(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "open": {
                String[] parts = rest.split("\\s+", 2);
                Intent intent = new Intent().setClassName(app, parts[0]);
                if (parts.length > 1) {
                    intent.putExtras(toBundle(new JSONObject(parts[1])));
                }
                show(intent, -1);
                break;
            }
            case "click": {
                if (clickRow(rest)) {
                    settle();
                    break;
                }
                View view = findView(rest);
                if (view != null) {
                    System.out.println("clicked: " + view.performClick());
                    settle();
                }
                break;
            }
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                View view = findView(parts[0]);
                if (view instanceof TextView) {
                    ((TextView) view).setText(parts.length > 1 ? parts[1] : "");
                    settle();
                } else if (view != null) {
                    System.out.println("not a text field: " + parts[0]);
                }
                break;
            }
            case "back": {
                Shown top = stack.peek();
                if (top == null) {
                    System.out.println("no activity on screen");
                } else if (settingsShown) {
                    settingsShown = false; // the settings screen closes: the app's screen under it resumes
                    System.out.println("left the app's settings");
                    top.controller.restart().resume();
                    settle();
                } else {
                    top.activity().onBackPressed();
                    settle();
                }
                break;
            }
            case "call":
                call(rest);
                break;
            case "broadcast": {
                String[] parts = rest.split("\\s+", 2);
                Intent intent = new Intent(parts[0]);
                if (parts.length > 1) {
                    intent.putExtras(toBundle(new JSONObject(parts[1])));
                }
                app.sendBroadcast(intent);
                settle();
                break;
            }
            case "wait":
                idle(Long.parseLong(rest));
                settle();
                break;
            case "allow":
            case "deny":
                answerPermissions("allow".equals(words[0]));
                break;
            case "location": {
                String[] parts = rest.split("\\s+");
                if (parts.length < 2) {
                    System.out.println("location <latitude> <longitude> [provider]");
                    break;
                }
                Location fix = new Location(parts.length > 2 ? parts[2] : LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(parts[0]));
                fix.setLongitude(Double.parseDouble(parts[1]));
                fix.setAccuracy(10);
                position = fix;
                located.clear();
                locate();
                settle();
                break;
            }
            case "screen":
                printScreen();
                break;
            default:
                System.out.println("unknown action: " + words[0]
                        + " (open, click, type, back, call, broadcast, wait, allow, deny, location, screen)");
        }
    }

    /** Creates, starts and resumes the activity of the intent, over the one on screen. */
    private void show(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            System.out.println("started an intent with no activity class: " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            System.out.println("no such activity: " + component.getClassName());
            return;
        }
        Shown below = stack.peek();
        if (below != null) {
            below.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Shown shown = new Shown(controller, intent, requestCode);
        stack.push(shown);
        try {
            controller.setup();
        } catch (Throwable e) {
            System.out.println("activity " + type.getName() + " failed to start: " + e);
            e.printStackTrace(System.out);
        }
        if (below != null && below.activity().isFinishing()) {
            stack.remove(below); // Android destroys an activity that finished as it started this one
            System.out.println("finished: " + below.activity().getClass().getName());
            below.controller.stop().destroy();
        } else if (below != null) {
            below.controller.stop();
        }
        settle();
    }

    /** Runs what is due, follows started and finished activities, and prints the screen when it changed. */
    private void settle() {
        idle(0);
        stopServices(null);
        printToasts();
        boolean changed = false;
        for (int round = 0; round < 20; round++) {
            Shown top = stack.peek();
            if (top == null) {
                break;
            }
            ShadowActivity shadow = shadowOf(top.activity());
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                permissionAsked = started; // the system's permission dialog: answered by allow or deny
                permissionAskedBy = top;
                permissionPrinted = false;
                continue;
            }
            if (started != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(started.intent.getAction())) {
                System.out.println("started: " + started.intent);
                top.controller.pause().stop(); // the system's screen of the app's settings is over it
                settingsShown = true;
                System.out.println("== screen: the app's settings (allow: switch its permissions on | back)");
                return;
            }
            if (started != null) {
                System.out.println("started: " + started.intent);
                show(started.intent, started.requestCode);
                return;
            }
            if (!top.activity().isFinishing()) {
                break;
            }
            stack.pop();
            int resultCode = shadow.getResultCode();
            Intent data = shadow.getResultIntent();
            System.out.println("finished: " + top.activity().getClass().getName());
            top.controller.pause().stop().destroy();
            Shown below = stack.peek();
            if (below != null) {
                if (top.requestCode >= 0) {
                    shadowOf(below.activity()).receiveResult(top.intent, resultCode, data);
                }
                below.controller.restart().resume();
            }
            idle(0);
            changed = true;
        }
        printToasts();
        Shown top = stack.peek();
        List<Dialog> showing = showingDialogs();
        if (!showing.equals(dialogsShown)) {
            dialogsShown.clear();
            dialogsShown.addAll(showing);
            changed = true;
        }
        if (changed || (top != null && !top.channelsListed)) {
            printScreen();
        }
        if (permissionAsked != null && !permissionPrinted) {
            permissionPrinted = true;
            String[] names = permissionAsked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (java.util.Arrays.stream(names).allMatch(name -> denials.getOrDefault(name, 0) > 1)) {
                // Android asks no more for permissions denied for good: the request is answered denied at once.
                System.out.println("permission request: " + String.join(", ", names) + " (denied for good: denied)");
                answerPermissions(false);
            } else {
                System.out.println("permission request: " + String.join(", ", names) + " (allow | deny)");
            }
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++) {
            Toast toast = toasts.get(toastsPrinted);
            System.out.println("toast: " + (toast.getView() != null ? texts(toast.getView())
                    : ReflectionHelpers.getField(shadowOf(toast), "text")));
        }
    }

    /**
     * The content providers of this process are created, as Android does at its start. Its services are created when
     * the app binds them (Robolectric's real bound services) or starts them ({@link AppServices}).
     */
    private void startProcessComponents(String processName) throws Exception {
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS);
        // Android creates the manifest's content providers of a process as it starts; Robolectric leaves that to us.
        for (android.content.pm.ProviderInfo provider : info.providers == null
                ? new android.content.pm.ProviderInfo[0] : info.providers) {
            if (processName.equals(provider.processName)) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class))
                        .create(provider);
            }
        }
    }

    /**
     * Robolectric's ContextImpl only lists a service that the app starts or stops; Android's system runs it, on the
     * main thread: {@link #runService} does, for the services of this process. And Android binds no service that the
     * device does not have (Robolectric would connect it to no binder).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class AppServices extends ShadowContextImpl {

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            ComponentName component = super.startService(service);
            Intent start = new Intent(service);
            new Handler(Looper.getMainLooper()).post(() -> runService(start, true));
            return component;
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            boolean stopped = super.stopService(service);
            Intent stop = new Intent(service);
            new Handler(Looper.getMainLooper()).post(() -> runService(stop, false));
            return stopped;
        }

        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            return RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0) != null
                    && super.bindService(service, connection, flags);
        }
    }

    /** A start creates the service once and hands it the start; a stop destroys it. */
    private static void runService(Intent intent, boolean start) {
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (resolved == null || !processName.equals(resolved.serviceInfo.processName)) {
            return; // not a service of this process
        }
        ComponentName component = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
        if (!start) {
            stopServices(component);
            return;
        }
        ServiceController<Service> controller = started.get(component);
        if (controller == null) {
            Service service = (Service) Shadow.newInstanceOf(component.getClassName());
            controller = ServiceController.of(service, intent).create();
            started.put(component, controller);
        }
        int startId = lastStart.merge(component, 1, Integer::sum);
        System.out.println("service started: " + component.getClassName() + " (start " + startId + ")");
        controller.withIntent(intent).startCommand(0, startId);
        stopServices(null);
    }

    /** Destroys the started service stopped by stopService, and those that stopped themselves (stopSelf). */
    private static void stopServices(ComponentName stopped) {
        Iterator<Map.Entry<ComponentName, ServiceController<Service>>> it = started.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ComponentName, ServiceController<Service>> entry = it.next();
            ShadowService service = shadowOf(entry.getValue().get());
            int last = lastStart.get(entry.getKey());
            if (entry.getKey().equals(stopped) || service.isStoppedBySelf()
                    || service.getStopSelfId() == last || service.getStopSelfResultId() == last) {
                it.remove();
                lastStart.remove(entry.getKey());
                System.out.println("service stopped: " + entry.getKey().getClassName());
                entry.getValue().destroy();
            }
        }
    }

    private static List<Dialog> showingDialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            // Android removes the windows of a destroyed activity (a dialog over it goes with it).
            if (dialog.isShowing() && !(owner instanceof Activity && ((Activity) owner).isDestroyed())) {
                showing.add(dialog);
            }
        }
        return showing;
    }

    /**
     * Answers the last permission request as a person would on the system's dialog, whose result Android hands back
     * to the activity that asked.
     */
    private void answerPermissions(boolean allow) {
        if (settingsShown && allow) {
            // On the app's settings screen the user switches on the permissions it asked for and was denied.
            System.out.println("switched on: " + String.join(", ", denials.keySet()));
            shadowOf(app).grantPermissions(denials.keySet().toArray(new String[0]));
            denials.clear();
            return;
        }
        ShadowActivity.IntentForResult asked = permissionAsked;
        if (asked == null || !stack.contains(permissionAskedBy)) {
            System.out.println("no permission request on screen");
            return;
        }
        permissionAsked = null;
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // As Android 11 and later: after a first denial the app tells why before it asks again; a second denial is
            // for good (no rationale, no more asking), and only the app's settings screen grants the permission then.
            if (allow && denials.getOrDefault(names[i], 0) < 2) {
                shadowOf(app).grantPermissions(names[i]);
                denials.remove(names[i]);
            } else {
                shadowOf(app).denyPermissions(names[i]);
                results[i] = PackageManager.PERMISSION_DENIED;
                denials.merge(names[i], 1, Integer::sum);
            }
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i],
                    denials.getOrDefault(names[i], 0) == 1);
        }
        shadowOf(permissionAskedBy.activity()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        settle();
    }

    private void printScreen() {
        Shown top = stack.peek();
        if (top == null) {
            System.out.println("== no activity on screen");
            return;
        }
        Activity activity = top.activity();
        System.out.println("== screen " + activity.getClass().getName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        if (activity.getWindow() != null && activity.getWindow().peekDecorView() != null) {
            View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            printView(content != null ? content : activity.getWindow().getDecorView(), 1);
        }
        for (Dialog dialog : showingDialogs()) {
            System.out.println("  dialog " + dialog.getClass().getName());
            printView(dialog.getWindow().getDecorView(), 2);
        }
        Object messenger = dartExecutor(activity);
        if (messenger != null) {
            top.channelsListed = true;
            try {
                System.out.println("channels: " + messenger.getClass().getMethod("getChannels").invoke(messenger));
            } catch (ReflectiveOperationException e) {
                System.out.println("channels: unknown (" + e + ")");
            }
        } else {
            top.channelsListed = true;
        }
    }

    private void printView(View view, int depth) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" id=").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" id=").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            line.append(" text=\"").append(text).append('"');
            CharSequence hint = ((TextView) view).getHint();
            if (hint != null) {
                line.append(" hint=\"").append(hint).append('"');
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        if (view.hasOnClickListeners()) {
            line.append(" (clickable)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printView(group.getChildAt(i), depth + 1);
            }
        }
    }

    /** Clicks the row with that text of a list on screen, in the dialogs shown over the activity first. */
    private boolean clickRow(String text) {
        Shown top = stack.peek();
        if (top == null) {
            return false;
        }
        List<Dialog> showing = showingDialogs();
        for (int i = showing.size() - 1; i >= 0; i--) {
            if (clickRow(showing.get(i).getWindow().getDecorView(), text)) {
                return true;
            }
        }
        return clickRow(top.activity().getWindow().getDecorView(), text);
    }

    private static boolean clickRow(View view, String text) {
        if (view instanceof AbsListView && ((AbsListView) view).getAdapter() != null) {
            AbsListView list = (AbsListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))
                        || (row != null && text.equals(texts(row)))) {
                    System.out.println("clicked row " + i + ": "
                            + list.performItemClick(row, i, list.getItemIdAtPosition(i)));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts shown in a view, one after another. */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                texts.append(texts.length() > 0 && !text.isEmpty() ? " " : "").append(text);
            }
        }
        return texts.toString();
    }

    private View findView(String idName) {
        Shown top = stack.peek();
        if (top == null) {
            System.out.println("no activity on screen");
            return null;
        }
        Activity activity = top.activity();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(idName, "id", "android");
        }
        View view = null;
        List<Dialog> showing = showingDialogs();
        for (int i = showing.size() - 1; i >= 0 && view == null && id != 0; i--) {
            view = showing.get(i).getWindow().getDecorView().findViewById(id);
        }
        if (view == null && id != 0) {
            view = activity.getWindow().getDecorView().findViewById(id);
        }
        if (view == null) {
            System.out.println("no view with id " + idName + " on " + activity.getClass().getName());
        }
        return view;
    }

    /** Delivers a method call to the handler the app registered on a channel of its Flutter engine. */
    private void call(String rest) throws Exception {
        String[] parts = rest.split("\\s+", 3);
        if (parts.length < 2) {
            System.out.println("call <channel> <method> [arguments as JSON]");
            return;
        }
        Object arguments = parts.length > 2 ? fromJson(parts[2]) : null;
        if ("flutter/platform_views".equals(parts[0]) && arguments instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> create = (Map<String, Object>) arguments;
            Object params = create.get("params");
            if (params != null && !(params instanceof byte[])) {
                ByteBuffer encoded = StandardMessageCodec.INSTANCE.encodeMessage(params);
                byte[] bytes = new byte[encoded.remaining()];
                encoded.get(bytes);
                create.put("params", bytes);
            }
        }
        Object messenger = null;
        for (Shown shown : stack) {
            messenger = dartExecutor(shown.activity());
            if (messenger != null) {
                break;
            }
        }
        if (messenger == null) {
            System.out.println("no Flutter engine on screen");
            return;
        }
        Method dispatch = null;
        for (Method method : messenger.getClass().getMethods()) {
            if (method.getName().equals("dispatchMethodCall")) {
                dispatch = method;
            }
        }
        if (dispatch == null) {
            System.out.println("the engine takes no method calls");
            return;
        }
        AtomicReference<String> answer = new AtomicReference<>();
        Class<?> resultType = dispatch.getParameterTypes()[3];
        Object result = Proxy.newProxyInstance(resultType.getClassLoader(), new Class<?>[]{resultType},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "success":
                            answered(answer, parts, "success " + describe(args[0]));
                            return null;
                        case "error":
                            answered(answer, parts, "error " + args[0] + " " + args[1] + " " + describe(args[2]));
                            return null;
                        case "notImplemented":
                            answered(answer, parts, "notImplemented");
                            return null;
                        case "toString":
                            return "launcher result";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
        dispatch.invoke(messenger, parts[0], parts[1], arguments, result);
        long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MS;
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            idle(0);
            Thread.sleep(5);
        }
        answer.compareAndSet(null, NO_ANSWER_YET);
        System.out.println("result: " + answer.get());
        settle();
    }

    /** Keeps a call's first answer; one that comes after the wait ended is printed as it comes. */
    private static void answered(AtomicReference<String> answer, String[] call, String text) {
        if (!answer.compareAndSet(null, text) && answer.compareAndSet(NO_ANSWER_YET, text)) {
            System.out.println("result of " + call[0] + " " + call[1] + ": " + text);
        }
    }

    /**
     * A phone's cameras, to both of Android's camera APIs: a back one with a flash unit (id 0), a front one (1), each
     * listing its JPEG and YUV output sizes.
     */
    private void addCameras() {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (int id = 0; id < 2; id++) {
            boolean back = id == 0;
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING,
                    back ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, back);
            StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : new Size[]{new Size(4000, 3000), new Size(1920, 1440), new Size(1920, 1080),
                    new Size(1280, 720)}) {
                // the map lists JPEG as the camera HAL's BLOB format, as Android's does
                sizes.addOutputSize(StreamConfigurationMap.HAL_PIXEL_FORMAT_BLOB, size)
                        .addOutputSize(ImageFormat.YUV_420_888, size);
            }
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = back ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = back ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    private static Object dartExecutor(Activity activity) {
        try {
            Method getEngine = activity.getClass().getMethod("getFlutterEngine");
            Object engine = getEngine.invoke(activity);
            return engine == null ? null : engine.getClass().getMethod("getDartExecutor").invoke(engine);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The device stays where the last fix put it: as GPS does, its location service gives a fix there (a fresh one) to
     * each location listener that asks for updates.
     */
    private static void locate() {
        ShadowLocationManager manager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        List<LocationListener> listeners = manager.getRequestLocationUpdateListeners();
        located.retainAll(listeners); // one that stopped asking has a fix again when it asks again
        if (position == null || located.containsAll(listeners)) {
            return;
        }
        located.addAll(listeners);
        Location fix = new Location(position);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        manager.simulateLocation(fix);
    }

    /** Runs the main looper for ms of its clock (0: what is due now), letting real background threads go on too. */
    private static void idle(long ms) {
        long step = 10;
        for (long done = 0; ; done += step) {
            shadowOf(Looper.getMainLooper()).idle();
            locate();
            shadowOf(Looper.getMainLooper()).idle();
            if (done >= ms) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String describe(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        return String.valueOf(value);
    }

    private static Object fromJson(String json) throws JSONException, IOException {
        Object value = new org.json.JSONTokener(json).nextValue();
        return plain(value);
    }

    private static Object plain(Object value) throws JSONException, IOException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        if (value instanceof String && ((String) value).startsWith("bytes:")) {
            return Files.readAllBytes(Paths.get(((String) value).substring("bytes:".length())));
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static Bundle toBundle(JSONObject extras) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
