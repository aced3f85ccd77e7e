/*
 * Turns an asynchronous cross-process call into a blocking call with a time limit. The callback
 * stores a non-null result and releases a one-count latch, while the calling thread waits on that
 * latch for at most timeoutMillis.
 */
package app.ipc2;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import cc.suitalk.ipcinvoker.IPCAsyncInvokeTask;
import cc.suitalk.ipcinvoker.IPCInvokeCallback;
import cc.suitalk.ipcinvoker.IPCInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import log.Logger;

public class IpcSyncInvoker {

    @WorkerThread
    public static <T extends IPCAsyncInvokeTask<InputType, ResultType>, InputType extends Parcelable, ResultType extends Parcelable> ResultType invokeSyncWithTimeout(String processName, InputType input, @NonNull Class<T> clazz, int timeoutMillis) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // A synchronized list because the callback may add to it on another thread while the
        // caller reads its size.
        List<ResultType> results = Collections.synchronizedList(new ArrayList<>(1));
        IPCInvoker.invokeAsync(processName, input, clazz, new IPCInvokeCallback<ResultType>() {
            @Override
            public void onCallback(ResultType result) {
                if (result != null) {
                    results.add(result);
                }
                countDownLatch.countDown();
            }
        });
        try {
            // The boolean that await returns is ignored; only the list's size decides the result.
            countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error("Almighty.IPCInvokerLiveCheck", "invokeSyncWithTimeout exception, process: " + processName + ", timeout " + timeoutMillis, e);
        }
        // Returns null on timeout, on interruption, or when the callback delivered null. A result
        // that arrives after the wait ends is never returned.
        if (results.size() == 1) {
            return results.get(0);
        } else {
            return null;
        }
    }

}
