package app.config6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.abtest.TmsAbTestImpl;
import app.config2.AbTestClient;
import config.remote.ConfigListener;
import config.remote.ConfigManager;
import xmg.mobilebase.arch.config.internal.ListenerManager;

/**
 * The config and experiment facades the app's start installs (ConfigManager with
 * TmsConfigProvider, the experiment service TmsAbTestImpl) answer from the app's RemoteConfigApi,
 * falling back to the caller's default for an unknown key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TmsConfigProviderTest {

    private static final Map<String, String> VALUES = new HashMap<>();

    @After
    public void tearDown() throws Exception {
        Field registered = ModuleApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).remove(RemoteConfigApi.class);
        ConfigManager.getInstance().setProviderClass(null);
    }

    @Test
    public void configAndSwitchesComeFromRemoteConfigApi() {
        VALUES.put("upload.chunk_size", "512");
        VALUES.put("ab_enable_ttl", "true");
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RemoteConfigApi.class}, (proxy, method, args) -> {
                    String value = VALUES.get((String) args[0]);
                    if (method.getName().equals("isFlowControl")) {
                        return value == null ? args[1] : Boolean.valueOf(value);
                    }
                    return value == null ? args[1] : value;
                }));
        ConfigManager.getInstance().setProviderClass(TmsConfigProvider.class);

        assertEquals("512", ConfigManager.getConfigValue("upload.chunk_size", "64"));
        assertEquals("64", ConfigManager.getConfigValue("upload.other", "64"));

        AbTestClient ab = new TmsAbTestImpl().getExpClient();
        assertTrue(ab.isFlowControl("ab_enable_ttl", false));
        assertFalse(ab.isFlowControl("ab_unknown", false));
        assertTrue(ab.isFlowControl("ab_unknown", true));
    }

    /** Without a provider, a switch answers the caller's default. */
    @Test
    public void switchWithoutProviderAnswersTheDefault() {
        ConfigManager.getInstance().setProviderClass(null);
        assertTrue(ConfigManager.getBooleanConfig("network.domainTransConfig", true, (configSet, configItem, newValue) -> { }));
    }

    /** A listener subscribed twice to the same key is registered, and so called, once. */
    @Test
    public void repeatedSubscribeRegistersTheListenerOnce() {
        ModuleApi.register(RemoteConfigApi.class, (RemoteConfigApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{RemoteConfigApi.class}, (proxy, method, args) -> args[1]));
        ConfigManager.getInstance().setProviderClass(TmsConfigProvider.class);
        ConfigListener listener = (configSet, configItem, newValue) -> { };

        ConfigManager.getInstance().subscribe("cdn.session_twice", listener);
        ConfigManager.getInstance().subscribe("cdn.session_twice", listener);
        assertEquals(1, ListenerManager.getInstance().getListeners("cdn.session_twice").size());
    }
}
