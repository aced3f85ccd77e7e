package upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.upgrade.AppUpgradeApi;
import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.config6.AppContext;
import app.tinker.TinkerManager;

/**
 * The hot-patch hooks the app's start installs (AppUpgradeApi.installTinker): the loader's load
 * result reaches the app's UpgradeListener, a received patch is named to it by its MD5, and a crash
 * still reaches the handler that was in place before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TinkerHooksTest {
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private final List<String> heard = new ArrayList<>();

    /** Tinker is installed once per process: forget an earlier install. */
    @Before
    @After
    public void forgetInstall() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        ReflectionHelpers.setStaticField(TinkerManager.class, "installed", false);
        ReflectionHelpers.setStaticField(TinkerManager.class, "patchListener", null);
        ReflectionHelpers.setStaticField(TinkerManager.class, "loadReporter", null);
        ReflectionHelpers.setStaticField(TinkerManager.class, "applicationLike", null);
    }

    @Test
    public void loadResultAndReceivedPatchReachTheListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Intent loadResult = new Intent();
        ShareIntentUtil.setIntentReturnCode(loadResult, ShareIntentUtil.LOAD_NO_PATCH);
        ApplicationLike like = new ApplicationLike(app, 7, false, 0L, 0L, loadResult) {
        };

        ModuleApi.get(AppUpgradeApi.class).installTinker(like, System.currentTimeMillis(), new UpgradeListener() {
            @Override
            public void onPatchReceived(String patchMd5) {
                heard.add("received " + patchMd5);
            }

            @Override
            public void onPatchResult(String patchMd5, boolean success, long costMs) {
                heard.add("result " + patchMd5 + " " + success);
            }

            @Override
            public void onLoadResult(int resultCode, long costMs) {
                heard.add("load " + resultCode);
            }
        });
        File patch = new File(app.getCacheDir(), "patch.apk");
        Files.write(patch.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        TinkerManager.applyPatch(app, patch.getPath());

        assertEquals("[load -3, received 900150983cd24fb0d6963f7d28e17f72]", heard.toString());
        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertEquals(1, crashes.size());
        assertSame(crash, crashes.get(0));
    }
}
