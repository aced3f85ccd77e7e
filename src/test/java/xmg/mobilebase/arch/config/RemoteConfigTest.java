package xmg.mobilebase.arch.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.config5.ConfigSource;
import app.config5.DefaultRemoteConfig;
import app.config5.FeatureFlags;
import app.config5.KeyValueStore;
import net.jaldetor.OkHttpClientHolder;
import net.jaldetor.QuickCallBizLogic;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import upgrade.util2.ApkArchUtil;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;
import xmg.mobilebase.mmkv.MMKVPreferences;
import xmg.mobilebase.mmkv.constants.MMKVModuleSource;
import xmg.mobilebase.rom_utils.ProcessUtils;
import xmg.mobilebase.arch.config.base.bean.ConfigState;
import xmg.mobilebase.arch.config.internal.ab.ABWorker;
import xmg.mobilebase.arch.config.internal.abexp.AbExpValue;

/**
 * The remote config engine with a provider whose AB service runs on this machine: at start it has
 * no AB switches, fetches them, keeps them in its stores and answers them; a newer AB version
 * announced through the gateway header is fetched and the key's listener is told.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteConfigTest {
    private HttpServer server;
    private OkHttpClient original;
    private Object appCalls;
    private final AtomicInteger abVersion = new AtomicInteger(5);
    private volatile String abValue = "true";
    private volatile String abRequest;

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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String json = "{}";
            if (exchange.getRequestURI().getPath().equals("/api/app/v2/abtest")) {
                abRequest = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                json = "{\"ab_ver\":" + abVersion.get() + ",\"digest\":\"d" + abVersion.get()
                        + "\",\"abs\":[{\"k\":\"ab_demo_switch\",\"v\":" + abValue + ",\"t\":1}]}";
            } else if (exchange.getRequestURI().getPath().equals("/api/app/v2/experiment")) {
                json = "{\"exp_ver\":3,\"digest\":\"e3\",\"ks\":{\"exp_demo_text\":{\"k\":\"exp_demo_text\",\"v\":\"blue\",\"t\":\"101\"}}}";
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // the services the provider names are reached on this machine
        final int port = server.getAddress().getPort();
        OkHttpClientHolder holder = OkHttpClientHolder.getInstance();
        Field client = OkHttpClientHolder.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        original = (OkHttpClient) client.get(holder);
        OkHttpClient local = original.newBuilder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build();
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
        client.set(holder, local);
        // calls take the default client, also where an earlier start gave the app's call factory
        appCalls = swapCallFactory(null);
        forgetEngine();
        RemoteConfig.setProvider(new TestProvider());
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        Field client = OkHttpClientHolder.class.getDeclaredField("okHttpClient");
        client.setAccessible(true);
        client.set(OkHttpClientHolder.getInstance(), original);
        swapCallFactory(appCalls);
        forgetEngine();
        RemoteConfig.setProvider(new DefaultRemoteConfig());
    }

    private static Object swapCallFactory(Object factory) throws Exception {
        Field delegate = QuickCallBizLogic.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        Object old = delegate.get(null);
        delegate.set(null, factory);
        return old;
    }

    /**
     * The engine is one per process; other tests build their own.
     */
    private static void forgetEngine() throws Exception {
        Field instance = RemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void fetchesStoresAndAnswersAbSwitches() throws Exception {
        RemoteConfig config = RemoteConfig.getInstance();
        waitUntil(() -> ABWorker.getCurrentVersion() == 5);
        assertTrue(config.getBooleanFast("ab_demo_switch", false));
        assertEquals(5, ABWorker.getCurrentVersion());

        AtomicInteger changes = new AtomicInteger();
        RemoteConfig.getBoolean("ab_demo_switch", false, changes::incrementAndGet);
        abVersion.set(7);
        abValue = "false";
        // the gateway answers with config version 1, AB version 7; the third char marks the
        // environment (1 production, 0 test)
        String env = Foundation.instance().environment().isProd() ? "1" : "0";
        config.getGatewayConfig().onChange("00" + env + ",1,7");
        waitUntil(() -> ABWorker.getCurrentVersion() == 7);
        assertFalse(config.getBooleanFast("ab_demo_switch", true));
        assertEquals(7, ABWorker.getCurrentVersion());
        // (an engine that an earlier app start built in this process tells the shared listeners too)
        waitUntil(() -> changes.get() > 0);
        assertTrue(changes.get() > 0);

        // experiment values: a manual refresh fetches them from the experiment service
        assertEquals("none", config.getRawString("exp_demo_text", "none"));
        config.clearCache();
        waitUntil(() -> "blue".equals(config.getRawString("exp_demo_text", "none")));
        assertEquals("blue", config.getRawString("exp_demo_text", "none"));
    }

    /** The AB request names the app's and the process's architectures. */
    @Test
    public void abRequestNamesTheArchitectures() throws Exception {
        RemoteConfig.getInstance();
        waitUntil(() -> abRequest != null);
        JsonObject body = JsonParser.parseString(abRequest).getAsJsonObject();
        assertEquals(ApkArchUtil.getApkArch(), body.get("apk_arch").getAsString());
        assertEquals(ProcessUtils.is64Bit() ? "ARM64" : "ARM32", body.get("runtime_arch").getAsString());
    }

    private interface Condition {
        boolean holds();
    }

    private static void waitUntil(Condition condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(25);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The app's provider as the engine reads it: stores over MMKV, the AB service's host, the app
     * numbers, a logged-in user.
     */
    private static class TestProvider implements ConfigSource {
        private final DefaultRemoteConfig defaults = new DefaultRemoteConfig();

        @NonNull
        @Override
        public Supplier<KeyValueStore> getCachedStore(@NonNull String name, boolean lazy) {
            // stores of their own: MMKV keeps stores per id for the whole process
            return Functions.cache(() -> new MmkvStore("rct_" + name));
        }

        @NonNull
        @Override
        public ConfigTexts getTexts() {
            return new ConfigTexts() {
                @NonNull
                @Override
                public String getHost() {
                    return "config.local";
                }

                @NonNull
                @Override
                public String getApiHost() {
                    return "api.local";
                }

                @NonNull
                @Override
                public String getAbTestHost() {
                    return "ab.local";
                }

                @NonNull
                @Override
                public String getExperimentHost(boolean isProd) {
                    return "exp.local";
                }
            };
        }

        @NonNull
        @Override
        public ConfigInfo getConfigInfo() {
            return new ConfigInfo("19602", "196", "cpg_Android");
        }

        @Override
        public String getUserId() {
            return "u1";
        }

        // the rest as the app's inert defaults
        @Override
        public boolean isReadyToUse() {
            return true;
        }

        @Override
        public boolean isLoaded() {
            return true;
        }

        @Override
        public String getTag() {
            return defaults.getTag();
        }

        @Override
        public String getSubTag() {
            return defaults.getSubTag();
        }

        @Override
        public String getGroup() {
            return defaults.getGroup();
        }

        @Override
        public Map<String, String> getExtras() {
            return defaults.getExtras();
        }

        @NonNull
        @Override
        public FeatureFlags getFeatureFlags() {
            return defaults.getFeatureFlags();
        }

        @NonNull
        @Override
        public PolicyFlags getPolicyFlags() {
            return defaults.getPolicyFlags();
        }

        @Override
        public boolean isAbEnabled(@NonNull String key, AbExpValue defaultValue) {
            return defaults.isAbEnabled(key, defaultValue);
        }

        @Override
        public void updateParams(Map<String, String> params) {
        }

        @Override
        public long getUpdateTime() {
            return 0;
        }

        @Override
        public void setListener(ConfigListener listener) {
        }

        @Override
        public long getLastCheckTime() {
            return 0;
        }

        @Override
        public boolean isFrozen() {
            return false;
        }

        @Override
        public boolean isAllowed() {
            return true;
        }

        @Override
        public void reportStats(long timestamp, Map<String, String> strParams, Map<String, String> tags, Map<String, Long> longParams) {
        }

        @Override
        public void reportEvents(long timestamp, Map<String, String> message, Map<String, String> strParams, Map<String, Long> longParams) {
        }

        @Override
        public String getRegion() {
            return null;
        }

        @Override
        public boolean isRegionChanged() {
            return false;
        }

        @Override
        public boolean isStartedByUser() {
            return true;
        }

        @Override
        public void reportAbTag(Map<String, String> tags) {
        }

        @Override
        public DebugSwitches getDebugSwitches() {
            return new DebugSwitches();
        }
    }

    /**
     * A config store over one MMKV module, as the app's provider keeps them.
     */
    private static class MmkvStore implements KeyValueStore {
        private final MMKVPreferences mmkv;

        MmkvStore(String name) {
            mmkv = MMKVCompat.moduleWithBusiness(MMKVModuleSource.BS, name, false, true);
        }

        @Override
        public String get(@NonNull String key, String defaultValue) {
            return mmkv.getString(key, defaultValue);
        }

        @Override
        public boolean putString(@NonNull String key, String value) {
            mmkv.putString(key, value);
            return true;
        }

        @Override
        public boolean getBoolean(@NonNull String key, boolean defaultValue) {
            return mmkv.getBoolean(key, defaultValue);
        }

        @Override
        public boolean putBoolean(@NonNull String key, boolean value) {
            mmkv.putBoolean(key, value);
            return true;
        }

        @Override
        public int getInt(@NonNull String key, int defaultValue) {
            return mmkv.getInt(key, defaultValue);
        }

        @Override
        public boolean putInt(@NonNull String key, int value) {
            mmkv.putInt(key, value);
            return true;
        }

        @Override
        public long getLong(@NonNull String key, long defaultValue) {
            return mmkv.getLong(key, defaultValue);
        }

        @Override
        public boolean putLong(@NonNull String key, long value) {
            mmkv.putLong(key, value);
            return true;
        }

        @Override
        public String remove(@NonNull String key) {
            String old = mmkv.getString(key, null);
            mmkv.remove(key);
            return old;
        }

        @NonNull
        @Override
        public ConfigState decodeStringWithCode(@NonNull String key, String defaultValue) {
            ConfigState<String> state = new ConfigState<>();
            state.setEnabled(true);
            state.setPayload(mmkv.getString(key, defaultValue));
            return state;
        }

        @NonNull
        @Override
        public ConfigState encodeStringWithCode(@NonNull String key, String value) {
            mmkv.putString(key, value);
            ConfigState<String> state = new ConfigState<>();
            state.setEnabled(true);
            return state;
        }

        @Override
        public String[] getAllKeys() {
            return mmkv.getAllKeys();
        }

        @Override
        public void clear() {
            mmkv.clear();
        }
    }
}
