package xmg.mobilebase.arch.config.base.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.os.Environment;

import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.config5.DefaultRemoteConfig;
import app.config8.LocalConfigFile;
import net.jaldetor.OkHttpClientHolder;
import net.jaldetor.QuickCallBizLogic;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import remoteconfig2.ConfigUtils;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The config download (MTrigger -> RemoteConfigFetcher) as the gateway drives it: a new config
 * version announced in the gateway header makes the engine ask the config host (here this
 * machine) for that version's full snapshot; a snapshot the server did not sign is not stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigFetchTest {
    private HttpServer server;
    private OkHttpClient original;
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        MMKVCompat.init(app, app.getPackageName(), true, false, false, new Initializer() {
            @Override
            public void loadSo(String name) {
            }

            @Override
            public boolean isReady() {
                return true;
            }
        });
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegate", null);
        ReflectionHelpers.setStaticField(QuickCallBizLogic.class, "delegateClass", null);
        ModuleApi.get(DomainApi.class).init(app, 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            // an answer without the x-cos-meta-config-ms signature header
            byte[] body = (exchange.getRequestURI().getPath().contains("mobile_config") ? "snapshot" : "{}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        original = ReflectionHelpers.getField(OkHttpClientHolder.getInstance(), "okHttpClient");
        ReflectionHelpers.setField(OkHttpClientHolder.getInstance(), "okHttpClient", original.newBuilder()
                .addInterceptor(chain -> {
                    HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                }).build());
        ReflectionHelpers.setStaticField(RemoteConfig.class, "instance", null);
        // the fetcher keeps the versions it failed on for the whole process
        ReflectionHelpers.setStaticField(RemoteConfigFetcher.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        ReflectionHelpers.setField(OkHttpClientHolder.getInstance(), "okHttpClient", original);
        ReflectionHelpers.setStaticField(RemoteConfig.class, "instance", null);
        RemoteConfig.setProvider(new DefaultRemoteConfig());
        ModuleApi.get(DomainApi.class).destroy();
    }

    @Test
    public void announcedVersionIsFetchedAndUnsignedSnapshotNotStored() throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("remoteConfigAppNumber", "19602");
        properties.put("mangoConfigAppNumber", "196");
        properties.put("abtestAppKey", "cpg_Android");
        ModuleApi.get(RemoteConfigApi.class).init(properties);
        boolean prod = Foundation.instance().environment().isProd();
        // 18 chars: the 4th is the environment code (not "0" in production), then the app version
        String cv = "100" + (prod ? "1" : "0") + ConfigUtils.paddedVersion() + "00000042";
        String before = LocalConfigFile.getInstance().getLocalVersion().cv;

        String gateway = "00" + (prod ? "1" : "0") + "," + cv + ",1";
        for (int i = 0; i < 200 && asked.stream().noneMatch(u -> u.contains("fulldose")); i++) {
            if (i % 40 == 0) {
                RemoteConfig.getInstance().getGatewayConfig().onChange(gateway);
            }
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        String fetch = asked.stream().filter(u -> u.contains("fulldose")).findFirst().orElse("none");
        assertEquals("/api/one/mobile_config/fulldose?cv=" + cv + "&sec_version=1", fetch);
        // the download's checks run on the fetcher's thread right after the answer
        Thread.sleep(300);
        assertEquals(before, LocalConfigFile.getInstance().getLocalVersion().cv);
        assertFalse(cv.equals(LocalConfigFile.getInstance().getLocalVersion().cv));
    }
}
