package app.ipc2;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import cc.suitalk.ipcinvoker.i_2;
import cc.suitalk.ipcinvoker.k;
import cc.suitalk.ipcinvoker.o;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.logging.Logger;

public class IpcSyncInvoker {

    @WorkerThread
    public static <T extends i_2<InputType, ResultType>, InputType extends Parcelable, ResultType extends Parcelable> ResultType invokeSyncWithTimeout(String processName, InputType input, @NonNull Class<T> clazz, int timeoutMillis) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        List<ResultType> results = new ArrayList<>(1);
        o.a(processName, input, clazz, new k<ResultType>() {
            @Override
            public void a(ResultType result) {
                // Only non-null results are kept, so a list size of one means a real answer
                // arrived before the wait ended.
                if (result != null) {
                    results.add(result);
                }
                countDownLatch.countDown();
            }
        });
        try {
            // The boolean from await is ignored; the results list alone decides what is returned.
            countDownLatch.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.error("Almighty.IPCInvokerLiveCheck", "invokeSyncWithTimeout exception, process: " + processName + ", timeout " + timeoutMillis, e);
        }
        if (results.size() == 1) {
            return results.get(0);
        } else {
            return null;
        }
    }

}
