package xmg.mobilebase.basekit.http.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.network.model.CallCheckConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config6.AppContext;
import app.netfilter.UrlChecker;
import app.netmonitor.NetworkConfig;
import app.netmonitor.NetworkConfigManager;

/**
 * The DNS facade the HttpDNS code asks (DnsDelegateProvider): until the network module names its
 * delegate it gives the neutral fallback answers; after NetworkApi.init it forwards to the app's
 * delegate, which answers the DNS servers and the foreground state from the host's network config,
 * read live.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DnsDelegateProviderTest {
    private final AtomicBoolean foreground = new AtomicBoolean(false);
    private NetworkConfig previous;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(DnsDelegateProvider.class, "instance", null);
        previous = NetworkConfigManager.getInstance().getConfig();
        // as the app's start sets it before the network module
        AppContext.setApplication(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(DnsDelegateProvider.class, "instance", null);
        if (previous != null) {
            NetworkConfigManager.getInstance().setConfig(previous);
            UrlChecker.init(previous);
            UrlChecker.setBlackList(previous.getBlackList());
        }
    }

    @Test
    public void forwardsToTheNetworkModulesDelegate() {
        DnsDelegateProvider dns = DnsDelegateProvider.getInstance();
        assertTrue(dns.getDnsServers().isEmpty());
        assertTrue(dns.isForeground());

        ModuleApi.get(NetworkApi.class).init(hostConfig(), true);
        assertEquals(Collections.singletonList("127.0.0.1"), dns.getDnsServers());
        assertFalse(dns.isForeground());
        foreground.set(true);
        assertTrue(dns.isForeground());
    }

    private NetworkConfig hostConfig() {
        return (NetworkConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{NetworkConfig.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isForeground":
                            return foreground.get();
                        case "getServerIps":
                            return Collections.singletonList("127.0.0.1");
                        case "getCallCheckConfig":
                            return new CallCheckConfig();
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return false;
                            }
                            if (type == int.class) {
                                return 10;
                            }
                            if (type == long.class) {
                                return 0L;
                            }
                            return type == List.class ? Collections.emptyList() : null;
                    }
                });
    }
}
