package com.melvetor.bg.flutterplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvetor.bg.activity.FlutterMainActivity;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.location.LocationService;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowStatFs;

import app.channel.TmsChannel;
import event.Event2;
import event.EventListener;
import event.LocationEvent;
import event.PageEventBus;
import servertime.ServerTimeSync;

import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The plugins the Flutter host screen registers at the app's start, called from Dart through their
 * channels: app info (login state; Dart hears when a response synced the server clock), location
 * tracking, the network plugin (requests, image fetch) and pay.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FlutterHostChannelsTest {

    private FlutterMainActivity host;

    /**
     * The host screen makes the process-wide PDA scan manager, a response syncs the process's
     * server clock: leave neither behind for others.
     */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(PdaScanManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ServerTimeSync.class, "instance", null);
    }

    @Before
    public void setUp() {
        // A device has free storage; Robolectric's StatFs reports none until told (the app's
        // stores would open read-only). The app starts after this.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // (MMKVCompat keeps the free space it last measured: measure again)
        ReflectionHelpers.setStaticField(MMKVCompat.class, "hasChange", false);
        RuntimeEnvironment.getApplication();
        // a clock not yet synced (nor syncing), as the app info plugin finds it at the app's start
        ReflectionHelpers.setStaticField(ServerTimeSync.class, "instance", null);
        host = Robolectric.buildActivity(FlutterMainActivity.class).setup().get();
    }

    private Object call(String channel, String method, Object args) throws InterruptedException {
        return call(channel, method, args, () -> { });
    }

    /**
     * Calls the method from Dart, lets the app take the call, runs meanwhile and waits (at most
     * 10 s) for the answer.
     */
    private Object call(String channel, String method, Object args, Runnable meanwhile) throws InterruptedException {
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                answered[0] = true;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = errorCode + ":" + errorMessage;
                answered[0] = true;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
                answered[0] = true;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        meanwhile.run();
        for (int i = 0; i < 400 && !answered[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("no answer to " + method, answered[0]);
        return answer[0];
    }

    @Test
    public void loginKeepsTheUserAndLogoutForgetsIt() throws Exception {
        String channel = "com.xunmeng.tms/flutter_get_app_info";
        Map<String, Object> user = new HashMap<>();
        user.put("userId", "u-17");
        user.put("mobile", "13800000000");

        assertEquals(Boolean.TRUE, call(channel, "loginSuccess", Collections.singletonMap("loginUserInfo", user)));
        assertEquals("u-17", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("user_id"));
        assertEquals("13800000000", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("mobile"));

        assertEquals(Boolean.TRUE, call(channel, "logout", null));
        assertNull(ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("user_id"));
    }

    /** Location permissions granted, GPS on and the app's bound location service running. */
    private static LocationService startLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Android starts the manifest's bound service for LocationClient; Robolectric needs it named.
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                service.onBind(null));
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return service;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void gpsFix() {
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(31.2304);
        gps.setLongitude(121.4737);
        gps.setAccuracy(8);
        gps.setTime(System.currentTimeMillis());
        gps.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(gps);
    }

    @Test
    public void getLocationAnswersTheFixOfTheLocationService() throws Exception {
        LocationService service = startLocationService();
        assertEquals(0, call("com.xunmeng.tms/flutter_track_location", "checkLocationPermission", null));

        Object answer = call("com.xunmeng.tms/flutter_track_location", "getLocation",
                Collections.singletonMap("scene", "sign_in"), FlutterHostChannelsTest::gpsFix);
        service.onDestroy();

        JsonObject fix = JsonParser.parseString((String) answer).getAsJsonObject();
        assertEquals(31.2304, fix.get("mLatitude").getAsDouble(), 1e-6);
        assertEquals(121.4737, fix.get("mLongitude").getAsDouble(), 1e-6);
    }

    @Test
    public void getLocationConfirmsTheArrivalAtAStoreDartSentAsAnInt() throws Exception {
        LocationService service = startLocationService();
        List<Long> arrivals = new CopyOnWriteArrayList<>();
        EventListener<Event2> listener = event -> {
            if (event instanceof LocationEvent) {
                arrivals.add(((LocationEvent) event).getStoreId());
            }
        };
        PageEventBus.getInstance().add(listener);
        Map<String, Object> args = new HashMap<>();
        args.put("isConfirmArrive", true);
        // a Dart int that fits 32 bits arrives as an Integer
        args.put("storeId", 42);
        try {
            call("com.xunmeng.tms/flutter_track_location", "getLocation", args, FlutterHostChannelsTest::gpsFix);
        } finally {
            PageEventBus.getInstance().remove(listener);
            service.onDestroy();
        }

        assertEquals(Collections.singletonList(42L), arrivals);
    }

    /**
     * A server on this machine that answers one request with the body; the request (head and
     * body as text) lands in request[0].
     */
    private static ServerSocket serveOnce(String contentType, byte[] body, String[] request) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                StringBuilder head = new StringBuilder();
                // the head ends with an empty line
                for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) {
                    head.append((char) c);
                }
                Matcher length = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
                byte[] sent = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
                for (int n = 0; n < sent.length; ) {
                    n += in.read(sent, n, sent.length - n);
                }
                request[0] = head + new String(sent, StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
                        + "\r\nyak-timeinfo: " + System.currentTimeMillis() + "|0"
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    @Test
    public void httpRequestPostsDartsBodyAndAnswersTheServersReply() throws Exception {
        String[] request = new String[1];
        try (ServerSocket server = serveOnce("application/json", "{\"result\":7}".getBytes(StandardCharsets.UTF_8), request)) {
            String dartRequest = "{\"url\":\"http://127.0.0.1:" + server.getLocalPort() + "/api/sign\",\"method\":\"post\","
                    + "\"isFinalUrl\":true,\"data\":\"{\\\"wid\\\":3}\",\"headers\":{\"orgId\":\"12\"}}";

            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            Map<?, ?> answer;
            try {
                answer = (Map<?, ?>) call("com.xunmeng.tms/flutter_network", "http_request", dartRequest);
            } finally {
                System.setOut(out);
            }
            // the response's server time syncs the clock, and Dart hears of it
            assertTrue(printed.toString(), printed.toString().contains("/flutter_get_app_info serverTimeSyncSuccess"));

            assertEquals(200, answer.get("httpCode"));
            assertEquals("{\"result\":7}", answer.get("bodyString"));
            assertTrue(request[0], request[0].startsWith("POST /api/sign "));
            assertTrue(request[0], request[0].contains("orgId: 12\r\n"));
            assertTrue(request[0], request[0].endsWith("\r\n\r\n{\"wid\":3}"));
        }
    }

    @Test
    public void downloadImageAnswersTheServersBytes() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        try (ServerSocket server = serveOnce("image/png", png, new String[1])) {
            Map<?, ?> answer = (Map<?, ?>) call("com.xunmeng.tms/flutter_network", "download_image",
                    Collections.singletonMap("url", "http://127.0.0.1:" + server.getLocalPort() + "/logo.png"));

            assertEquals(200, answer.get("httpCode"));
            assertArrayEquals(png, (byte[]) answer.get("content"));
        }
    }

    @Test
    public void keyStoreKeepsDartsDoubles() throws Exception {
        String channel = "com.xunmeng.tms/flutter_key_store";
        Map<String, Object> put = new HashMap<>();
        put.put("key", "scale");
        put.put("value", 3.25);
        Map<String, Object> absent = new HashMap<>();
        absent.put("key", "never_set");
        absent.put("defValue", 1.5);

        assertEquals(Boolean.TRUE, call(channel, "putDouble", put));
        assertEquals(3.25, call(channel, "getDouble", Collections.singletonMap("key", "scale")));
        assertEquals(1.5, call(channel, "getDouble", absent));
    }

    @Test
    public void downloadFileWithoutUrlIsAnsweredOnce() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("url", "");
        args.put("fileName", "label.txt");
        List<Object> answers = new CopyOnWriteArrayList<>();
        host.getFlutterEngine().getDartExecutor().dispatchMethodCall("com.xunmeng.tms/flutter_network", "download_file",
                args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answers.add(errorCode + ":" + errorMessage);
            }

            @Override
            public void notImplemented() {
                answers.add("notImplemented");
            }
        });
        // the answer, and time for any second one
        for (int i = 0; i < 400 && answers.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(answers.toString(), 1, answers.size());
        assertEquals(Boolean.FALSE, ((Map<?, ?>) answers.get(0)).get("success"));
        assertEquals("fileUrl is null", ((Map<?, ?>) answers.get(0)).get("errorMsg"));
    }

    @Test
    public void payIsNotImplementedOnThisSide() throws Exception {
        assertEquals("notImplemented", call("com.xunmeng.tms/flutter_pay", "pay", new HashMap<>()));
    }
}
