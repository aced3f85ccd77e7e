package com.melvetor.bg.mbasic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.melvetor.bg.api.secret.TmsSecret;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainApiImpl;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * ModuleApi hands out the @AutoService implementations (one shared instance for @Api(isSingleton))
 * and lets register override them; the domain service it hands out answers hosts per env and
 * region and tells listeners of a region change.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModuleApiTest {

    /** An app started by an earlier test of this sandbox has registered its own domain service. */
    @Before
    public void setUp() throws Exception {
        Field registered = ModuleApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).remove(DomainApi.class);
    }

    @Test
    public void serviceLoaderImplementationIsSharedAndRegisterWins() throws Exception {
        DomainApi domainApi = ModuleApi.get(DomainApi.class);
        assertTrue(domainApi instanceof DomainApiImpl);
        assertSame(domainApi, ModuleApi.getApi(DomainApi.class));
        assertSame(domainApi, ModuleApi.get(DomainApi.class));

        // nothing implements TmsSecret: no service, until the app registers one
        assertNull(ModuleApi.get(TmsSecret.class));
        TmsSecret secret = () -> "k";
        ModuleApi.register(TmsSecret.class, secret);
        assertSame(secret, ModuleApi.get(TmsSecret.class));
        Field registered = ModuleApi.class.getDeclaredField("registered");
        registered.setAccessible(true);
        ((Map<?, ?>) registered.get(null)).remove(TmsSecret.class);
    }

    @Test
    public void domainsFollowEnvAndRegion() {
        Context context = RuntimeEnvironment.getApplication();
        DomainApi domainApi = ModuleApi.get(DomainApi.class);
        domainApi.init(context, 1);
        assertEquals(Env.TEST, domainApi.getCurrentEnv());
        // bg.server.host (surefire sets it) answers every domain; without it the table answers
        String serverHost = System.getProperty("bg.server.host");
        System.setProperty("bg.server.host", "127.0.0.1");
        assertEquals("127.0.0.1", domainApi.getDomain(DomainType.HTTP_DNS_IP));
        System.clearProperty("bg.server.host");
        try {
            assertEquals("api-test.example", domainApi.getDomain(DomainType.API));
            assertEquals("api-prod.example", domainApi.getDomain(DomainType.API, Env.PROC));
            // only a test-env entry: found by env; no entry at all: "notFound"
            assertEquals("api-test.example", domainApi.getDomain(DomainType.CONFIG_EXP, Env.TEST, Region.US));
            assertEquals("notFound", domainApi.getDomain(DomainType.API, Env.PROC, Region.EU));
        } finally {
            if (serverHost != null) System.setProperty("bg.server.host", serverHost);
        }

        List<String> changes = new ArrayList<>();
        domainApi.addRegionChangeListener((from, to) -> changes.add(from + ">" + to));
        domainApi.setRegion(Region.US);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Region.US, domainApi.getRegion());
        assertEquals(1, changes.size());
        assertEquals("SHANG_HAI>US", changes.get(0));
        // the domain service is one per process: leave it as the app starts it
        domainApi.destroy();
        domainApi.setRegion(Region.SHANG_HAI);
        domainApi.setCurrentEnv(Env.PROC);
    }

    @Test
    public void belowAndroid13OnlyTheAppItselfChangesTheRegion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Android grants the app the signature permission it declares, at install
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("com.melvetor.bg.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");
        DomainApiImpl domainApi = new DomainApiImpl();
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            domainApi.init(context, Env.PROC);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        List<String> changes = new ArrayList<>();
        domainApi.addRegionChangeListener((from, to) -> changes.add(from + ">" + to));

        // another installed app sends the region change
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(context.getPackageManager()).installPackage(other);
        context.createPackageContext("com.example.other", 0).sendBroadcast(
                new Intent("com.ambg.action_region_change").putExtra("change_region_name", "US"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Region.SHANG_HAI, domainApi.getRegion());
        assertTrue(changes.isEmpty());

        domainApi.setRegion(Region.US);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("SHANG_HAI>US"), changes);
        domainApi.destroy();
    }
}
