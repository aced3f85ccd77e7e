package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.melvetor.bg.flutterplugin.FlutterKeyStorePlugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import xmg.mobilebase.mmkv.Initializer;
import xmg.mobilebase.mmkv.MMKVCompat;

/**
 * The account the native side knows: Dart keeps the logged-in user under "userPersistKey" in the
 * key store, AccountManager takes it from there (the login name falls back to the mobile number)
 * and forgets it when Dart removes the key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountManagerTest {

    @Test
    public void accountFollowsWhatDartKeeps() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        MMKVCompat.init(app, app.getPackageName(), true, false, false, new Initializer() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void loadSo(String soName) {
            }
        });
        FlutterEngine engine = new FlutterEngine(app);
        FlutterKeyStorePlugin.register(engine.getDartExecutor());
        Map<String, Object> put = new HashMap<>();
        put.put("moduleId", "tms_common");
        put.put("key", "userPersistKey");
        put.put("value", "{\"uid\":\"u7\",\"mobile\":\"1380000\",\"currentOrgBizRole\":"
                + "{\"orgId\":12,\"orgName\":\"North\",\"orgType\":3,\"wid\":99,\"roleCodeList\":[\"driver\",\"lead\"]}}");

        call(engine, "putString", put);

        AccountManager account = AccountManager.getInstance();
        assertTrue(account.isLoggedIn());
        assertEquals("1380000", account.getAccountName());
        assertEquals("u7", account.getUid());
        assertEquals(12L, account.getCurOrgId());
        assertEquals(99L, account.getCurWarehouseId());
        assertEquals(Arrays.asList("driver", "lead"), account.getCurRoleList());
        assertEquals("driver,lead", account.getCurRoleListString());

        put.remove("value");
        call(engine, "remove", put);

        assertFalse(account.isLoggedIn());
        assertEquals("", account.getAccountName());
        assertEquals(0L, account.getCurOrgId());
    }

    private static void call(FlutterEngine engine, String method, Object args) {
        String channel = null;
        for (String name : engine.getDartExecutor().getChannels()) {
            if (name.endsWith("/flutter_key_store")) {
                channel = name;
            }
        }
        boolean[] answered = {false};
        engine.getDartExecutor().dispatchMethodCall(channel, method, args, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answered[0] = Boolean.TRUE.equals(result);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(method, answered[0]);
    }
}
