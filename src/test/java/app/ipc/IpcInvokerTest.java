package app.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import app.ipc2.IpcSyncInvoker;

import xmg.mobilebase.arch.foundation.Foundation;

import cc.suitalk.ipcinvoker.IPCAsyncInvokeTask;
import cc.suitalk.ipcinvoker.IPCInvokeCallback;
import cc.suitalk.ipcinvoker.IPCInvokeLogic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A synchronous IPC call as the almighty client makes it: the invoker boots through the app's
 * module (IpcInitPuppet), runs the task for the target process and the result comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IpcInvokerTest {

    @Before
    public void setUp() {
        // as the app's start does before any IPC call
        Foundation.init(RuntimeEnvironment.getApplication(), () -> "device-1");
    }

    @Test
    public void taskRunsForTheMainProcessAndAnswers() {
        String process = IPCInvokeLogic.getCurrentProcessName();
        Bundle input = new Bundle();
        input.putString("name", "world");

        Bundle result = IpcSyncInvoker.invokeSyncWithTimeout(process, input, Greeter.class, 2000);

        assertEquals("hello world", result.getString("greeting"));
    }

    @Test
    public void unknownProcessGivesNull() {
        assertNull(IpcSyncInvoker.invokeSyncWithTimeout("no.such:process", new Bundle(), Greeter.class, 200));
    }

    public static final class Greeter implements IPCAsyncInvokeTask<Bundle, Bundle> {
        @Override
        public void invoke(Bundle data, IPCInvokeCallback<Bundle> callback) {
            Bundle out = new Bundle();
            out.putString("greeting", "hello " + data.getString("name"));
            callback.onCallback(out);
        }
    }
}
