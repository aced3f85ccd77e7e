package com.melvetor.bg.mbasic.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvetor.bg.R;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.safemode.SafeModeActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.tinker.lib.listener.DefaultPatchListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import app.tinker.TinkerManager;
import upgrade.UpgradeInfoProvider;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.volantis.Volantis;

/**
 * The app-upgrade check as the app makes it (its own start and AppUpgradeApi, from the safe-mode
 * screen): the upgrade host's offer shows in the prompt and counts as upgrade info; taking it
 * downloads the package from the host and the app's installer starts the system's package
 * installer on it; an answer with nothing newer leaves no upgrade info. A patch the host offers is
 * downloaded and applied (Tinker).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeCheckTest {
    private static final byte[] APK = "upgrade package 3.5.0".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private DomainApi appDomains;
    private volatile String answer;
    private String host;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(APK)));
        answer = "{\"upgrade_type\":\"Normal\",\"title\":\"Version 3.5.0\",\"internal_no\":99,\"build_no\":350,"
                + "\"version\":\"3.5.0\",\"md5\":\"" + md5 + "\",\"url\":\"" + host + "/app.apk\"}";
        server.createContext("/api/app/v1/upgrade", exchange -> send(exchange, answer.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/app/v1/upgrade/report", exchange -> send(exchange, new byte[0]));
        server.createContext("/app.apk", exchange -> send(exchange, APK));
        server.start();
        appDomains = ModuleApi.get(DomainApi.class);
        ModuleApi.register(DomainApi.class, (DomainApi) Proxy.newProxyInstance(DomainApi.class.getClassLoader(),
                new Class<?>[]{DomainApi.class}, (proxy, method, args) ->
                        "getDomain".equals(method.getName()) && args != null && args[0] == DomainType.UPGRADE_API
                                ? host : method.invoke(appDomains, args)));
        // The SDK and the download folder are kept process-wide: made anew for this start.
        ReflectionHelpers.setStaticField(Volantis.class, "instance", null);
        ReflectionHelpers.setStaticField(IrisUtils.class, "savePath", "");
        ModuleApi.get(AppUpgradeApi.class).init(new UpgradeInfoProvider());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop(0);
        ModuleApi.register(DomainApi.class, appDomains);
        ReflectionHelpers.setStaticField(IrisUtils.class, "savePath", "");
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(200, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    @Test
    public void offeredBuildIsShownAndTakenToTheInstaller() throws Exception {
        Robolectric.buildActivity(SafeModeActivity.class).setup();
        Dialog prompt = await(ShadowDialog::getLatestDialog);
        assertNotNull(prompt);
        assertEquals("Version 3.5.0", ((TextView) prompt.findViewById(R.id.title)).getText().toString());
        assertTrue(ModuleApi.get(AppUpgradeApi.class).hasAppUpgradeInfo());

        // The package goes to the system's installer (not to Tinker as a patch), through the app's FileProvider.
        prompt.findViewById(R.id.ok).performClick();
        Intent install = await(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedActivity);
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.melvetor.bg.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }

        // Later the host offers nothing newer: no upgrade info is left.
        answer = "{}";
        ModuleApi.get(AppUpgradeApi.class).checkAppUpgrade();
        assertEquals(Boolean.FALSE, await(() -> ModuleApi.get(AppUpgradeApi.class).hasAppUpgradeInfo() ? null : false));
    }

    @Test
    public void offeredPatchIsDownloadedAndApplied() throws Exception {
        byte[] patch = "patch 7".getBytes(StandardCharsets.UTF_8);
        server.createContext("/api/app/v1/patch", exchange -> send(exchange,
                ("{\"patch_version\":7,\"url\":\"" + host + "/patch.apk\"}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/patch.apk", exchange -> send(exchange, patch));
        BlockingQueue<String> applied = new ArrayBlockingQueue<>(1);
        DefaultPatchListener tinker = ReflectionHelpers.getStaticField(TinkerManager.class, "patchListener");
        ReflectionHelpers.setStaticField(TinkerManager.class, "patchListener", new DefaultPatchListener(RuntimeEnvironment.getApplication()) {
            @Override
            public int onPatchReceived(String path) {
                applied.add(path);
                return tinker.onPatchReceived(path);
            }
        });
        try {
            ModuleApi.get(AppUpgradeApi.class).checkValroBex();
            String path = await(applied::poll);
            assertNotNull(path);
            assertArrayEquals(patch, Files.readAllBytes(new File(path).toPath()));
        } finally {
            ReflectionHelpers.setStaticField(TinkerManager.class, "patchListener", tinker);
        }
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        T result = value.get();
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            result = value.get();
        }
        return result;
    }
}
