package xmg.mobilebase.arch.config.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.XmgActivityThread;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import remoteconfig2.RemoteConfigSwitches;
import xmg.mobilebase.arch.foundation.Foundation;

import static org.robolectric.Shadows.shadowOf;

/**
 * The broken-MMKV-module list the config stores keep: a module marked broken here is written to
 * the list file and announced by the package's mmkv_error_update broadcast; when another process
 * announces a new list, this process's receiver reloads it, while its own announcements are
 * ignored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MMKVFileErrorHelperTest {
    private Application app;
    private File listFile;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Foundation.init(app, () -> "device-1");
        // as the app's start sets it (an earlier test's application may still be there)
        XmgActivityThread.setApplication(app);
        // the config switches as by default: the error list on, the old process lock
        setSwitch("mmkvErrorLock", "mmkvErrorBottomSwitch", true);
        setSwitch("fixChannelCloseYybLock", "fixChannelCloseYyb", false);
        ReflectionHelpers.setStaticField(MMKVFileErrorHelper.class, "instance", null);
        listFile = new File(app.getFilesDir(), "error_mmkv_file_info.json");
        listFile.delete();
    }

    private static void setSwitch(String lock, String field, boolean value) {
        ReflectionHelpers.setStaticField(RemoteConfigSwitches.class, field, value);
        ReflectionHelpers.<AtomicBoolean>getStaticField(RemoteConfigSwitches.class, lock).set(true);
    }

    @Test
    public void brokenModulesAreSharedBetweenProcesses() throws Exception {
        MMKVFileErrorHelper helper = MMKVFileErrorHelper.getInstance();
        helper.updateErrorInfo("mango_ab", 4);
        for (int i = 0; i < 200 && !listFile.exists(); i++) {
            Thread.sleep(25);
        }
        assertEquals("[\"mango_ab\"]", read());
        assertTrue(helper.hasErrorInfo("mango_ab"));
        String action = app.getPackageName() + ".mmkv_error_update";
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent announce = sent.get(sent.size() - 1);
        assertEquals(action, announce.getAction());
        assertEquals(app.getPackageName(), announce.getPackage());

        // the receiver is registered from a pool thread
        for (int i = 0; i < 200 && shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.intentFilter.hasAction(action)); i++) {
            Thread.sleep(25);
        }

        // this process's own announcement does not reload the list
        Files.write(listFile.toPath(), "[\"other_module\"]".getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(announce);
        ShadowLooper.idleMainLooper();
        assertTrue(helper.hasErrorInfo("mango_ab"));

        // another process's does
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                .putExtra("send_broadcast_process_name", app.getPackageName() + ":titan"));
        ShadowLooper.idleMainLooper();
        assertTrue(helper.hasErrorInfo("other_module"));
        assertFalse(helper.hasErrorInfo("mango_ab"));
    }

    private String read() throws Exception {
        return new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8);
    }
}
