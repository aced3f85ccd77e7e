package app.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.config6.AppContext;
import app.galtavel.DefaultHostDelegate;
import app.galtavel.HostResolver;
import app.iris.listener.IrisDownloadListener2;

import xmg.mobilebase.iris.IrisDownloadManager;
import xmg.mobilebase.iris.IrisUtils;
import xmg.mobilebase.iris.TimerHelper;
import xmg.mobilebase.irisinterface.IrisCallback;
import xmg.mobilebase.irisinterface.IrisCallerHolder;
import xmg.mobilebase.irisinterface.IrisClient;
import xmg.mobilebase.irisinterface.IrisRequest;
import xmg.mobilebase.irisinterface.IrisResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * An Iris download as the app starts it (IrisInit's strategy and manager): the file comes from a
 * server on this machine through the engine task and its listeners, and the caller is told it
 * completed (status 8) with the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IrisDownloadTest {

    private static final byte[] BODY = "iris download body".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        XmgActivityThread.setApplication(app);
        ReflectionHelpers.setStaticField(IrisUtils.class, "savePath", "");
        // The files partition has room (Robolectric reports none unless told).
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 100_000, 100_000);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/file.txt", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(BODY.length));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.start();
        IrisDownloadManager.setStrategy(new DefaultHostDelegate() {
            @Override
            public HostResolver getResolver() {
                return null;
            }

            @Override
            public @Nullable Context getContext() {
                return AppContext.getContext();
            }
        });
        IrisClient.getInstance().register(IrisDownloadManager.class);
    }

    /**
     * The experiment's answer and the save folder (under an earlier test's files) are kept
     * process-wide once read: leave them unread for others.
     */
    @After
    public void tearDown() {
        server.stop(0);
        ReflectionHelpers.setStaticField(IrisUtils.class, "newListenerEnabled", null);
        ReflectionHelpers.setStaticField(IrisUtils.class, "savePath", "");
    }

    @Test
    public void fileIsDownloadedAndTheCallerTold() throws Exception {
        ReflectionHelpers.setStaticField(IrisUtils.class, "newListenerEnabled", new AtomicBoolean(false));
        downloadAndTellTheCaller();
    }

    /** With the new-listener experiment on, the second generation of listeners does the same. */
    @Test
    public void newListenersDownloadTheFileToo() throws Exception {
        ReflectionHelpers.setStaticField(IrisUtils.class, "newListenerEnabled", new AtomicBoolean(true));
        downloadAndTellTheCaller();
    }

    /** A task's timeout started again while the old one fires can still be cancelled. */
    @Test
    public void timeoutStartedAgainWhileFiringCanBeCancelled() throws Exception {
        CountDownLatch restarted = new CountDownLatch(1);
        AtomicBoolean lateTimeout = new AtomicBoolean(false);
        TimerHelper.startTimeout("iris-timer-test", 0, () -> {
            TimerHelper.startTimeout("iris-timer-test", 2000, () -> lateTimeout.set(true));
            restarted.countDown();
        });
        assertTrue(restarted.await(5, TimeUnit.SECONDS));
        Thread.sleep(200);
        TimerHelper.cancelTimeout("iris-timer-test");
        Thread.sleep(2300);
        assertFalse("the cancelled timeout fired", lateTimeout.get());
    }

    /** A task that asks for the end broadcast is broadcast with its final status. */
    @Test
    public void endBroadcastCarriesTheFinalStatus() {
        xmg.mobilebase.iris.DownloadTask task = new xmg.mobilebase.iris.DownloadTask("iris-bc", "http://127.0.0.1/file.txt") {
            @Override
            public boolean needBroadcast() {
                return true;
            }
        };
        task.setStatus(2);
        IrisDownloadListener2 listener = new IrisDownloadListener2(task);
        listener.setCallback(null);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();

        listener.onTaskFailed(new am_okdownload.DownloadTask(task.getUrl(), dir, "file.txt"), 16, new Exception("failed"));

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("iris_download", sent.get(sent.size() - 1).getAction());
        assertEquals(16, sent.get(sent.size() - 1).getIntExtra("status", -1));
    }

    private void downloadAndTellTheCaller() throws Exception {
        File saveDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        IrisRequest request = new IrisRequest.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/file.txt")
                .business("test")
                .tag("iris-test")
                .saveDir(saveDir.getAbsolutePath())
                .fileName("file.txt")
                .build();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<IrisResult> result = new AtomicReference<>();

        IrisCallerHolder<IrisResult> caller = IrisClient.getInstance().newCall(request);
        assertNotNull(caller);
        caller.enqueue(new IrisCallback<IrisResult>() {
            @Override
            public void onCompleted(@NonNull IrisResult r) {
                result.set(r);
                done.countDown();
            }

            @Override
            public void onProgress(long current, long total) {
            }
        });

        // The engine answers on the main thread: run it while waiting.
        for (int i = 0; i < 400 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done.await(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("no result", done.getCount() == 0);
        assertEquals(result.get().getErrorMsg(), 8, result.get().getStatus());
        File file = new File(result.get().getFilePath());
        assertEquals(new File(saveDir, "file.txt"), file);
        assertEquals("iris download body", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
