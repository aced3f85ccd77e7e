/*
 * Test helpers that raise an exception on purpose and report it through the APM module's throwable
 * handler and Android logging, plus a blocking sleep of 15 seconds.
 */
package app.apm;

import android.util.Log;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;

public class PapmTestHelper {

    public static void sleepQuietly() {
        try {
            // An interruption ends the wait early; the exception is only printed.
            Thread.sleep(15_000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void runTestSafely() {
        try {
            runTest();
        } catch (Exception e) {
            ModuleApi.get(ApmApi.class).logHandlerThrowable(e);
            Log.e("PapmTestHelper", "testError", e);
        }

    }
    public static void runTest() {
        // Throwing null raises a NullPointerException, which runTestSafely catches and reports.
        throw null;
    }

}
