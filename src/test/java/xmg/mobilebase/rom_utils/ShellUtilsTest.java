package xmg.mobilebase.rom_utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

import proc.ProcessRunner;

/**
 * Commands run in one shell; its exit code and every stdout and stderr line come back, however
 * much the shell writes. The machine running the tests has its shell at /bin/sh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "proc", shadows = ShellUtilsTest.HostShell.class)
public class ShellUtilsTest {

    @Test(timeout = 30000)
    public void outputLargerThanAPipeComesBackWhole() {
        ShellUtils.CommandResult result = ShellUtils.execCommand("seq 20000", "seq 20000 >&2");

        assertEquals(0, result.result);
        assertEquals(20000, result.successMsg.size());
        assertEquals(20000, result.errorMsg.size());
    }

    @Implements(value = ProcessRunner.class, isInAndroidSdk = false)
    public static class HostShell {
        @Implementation
        protected static Process exec(String command, String caller) throws IOException {
            return Runtime.getRuntime().exec("/bin/sh");
        }
    }
}
