package remoteconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Pair;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xmg.mobilebase.arch.foundation.Foundation;

/**
 * The config update lock: while one update holds it, a non-waiting attempt gets nothing (the
 * update is skipped); a conditional release keeps it when told to; after release it can be taken
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProcessLockInfoUtilTest {

    @Test
    public void updateLockIsExclusiveUntilReleased() {
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");

        Pair<FileChannel, FileLock> held = ProcessLockInfoUtil.createProcessLock("net_update_lock_prefixtrue");
        assertNotNull(held);
        assertNull(ProcessLockInfoUtil.createProcessLockNotWait("net_update_lock_prefixtrue"));

        assertFalse(ProcessLockInfoUtil.releaseProcessLockIf(false, held));
        assertNull(ProcessLockInfoUtil.createProcessLockNotWait("net_update_lock_prefixtrue"));

        assertTrue(ProcessLockInfoUtil.releaseProcessLockIf(true, held));
        Pair<FileChannel, FileLock> again = ProcessLockInfoUtil.createProcessLockNotWait("net_update_lock_prefixtrue");
        assertNotNull(again);
        assertTrue(ProcessLockInfoUtil.releaseProcessLock(again));
        assertFalse(ProcessLockInfoUtil.releaseProcessLock(null));
    }
}
