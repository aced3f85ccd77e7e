package xmg.mobilebase.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.threadpool.task.CallableTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ThreadPool runs tasks through its default delegate: io tasks on pool threads, main tasks on the
 * main looper, delayed tasks after their delay, sub-biz tasks within their concurrency limit;
 * HandlerThreads go only to whitelisted businesses and live until their last tag is released.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThreadPoolTest {

    @Test
    public void postTaskRunsOffMainAndExecuteTaskOnMain() throws Exception {
        CountDownLatch io = new CountDownLatch(1);
        Thread[] ran = new Thread[2];
        ThreadPool.getInstance().postTask(ThreadBiz.BS, "test#io", () -> {
            ran[0] = Thread.currentThread();
            io.countDown();
        });
        assertTrue(io.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), ran[0]);

        ThreadPool.getInstance().executeTask(ThreadBiz.BS, "test#main", () -> ran[1] = Thread.currentThread());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ran[1]);
    }

    @Test
    public void scheduleDelayedWaitsItsDelay() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        long start = System.nanoTime();
        long[] at = new long[1];
        ThreadPool.getInstance().scheduleDelayed(ThreadBiz.BS, "test#delay", () -> {
            at[0] = System.nanoTime();
            done.countDown();
        }, 200);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(TimeUnit.NANOSECONDS.toMillis(at[0] - start) >= 190);
    }

    @Test
    public void singleThreadSubBizRunsOneTaskAtATime() throws Exception {
        ThreadExecutor executor = ThreadPool.getInstance().getSubExecutor(SubThreadBiz.MangoFetcher);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        List<Integer> order = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            final int n = i;
            executor.execute("test#sub", () -> {
                maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ignored) {
                }
                order.add(n);
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, maxRunning.get());
        assertEquals(3, order.size());
    }

    @Test
    public void handlerThreadsAreWhitelistedAndTagCounted() throws Exception {
        // other tests' code may still hold the shared BS HandlerThread: start without it
        java.lang.reflect.Field delegate = ThreadPool.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        Object impl = delegate.get(ThreadPool.getInstance());
        impl.getClass().getMethod("destroyBizHandlerThread", ThreadBiz.class).invoke(impl, ThreadBiz.BS);
        try {
            ThreadPool.getInstance().createHandlerThread(ThreadBiz.Chat, "a");
            fail("Chat is not allowed a HandlerThread");
        } catch (IllegalArgumentException expected) {
        }
        HandlerThread first = ThreadPool.getInstance().createHandlerThread(ThreadBiz.BS, "a");
        HandlerThread second = ThreadPool.getInstance().createHandlerThread(ThreadBiz.BS, "b");
        assertSame(first, second);
        assertTrue(first.getName().endsWith("#HT"));

        ThreadPool.getInstance().quitHandler(ThreadBiz.BS, "a");
        first.join(200);
        assertTrue(first.isAlive());
        ThreadPool.getInstance().quitHandler(ThreadBiz.BS, "b");
        first.join(2000);
        assertFalse(first.isAlive());
    }

    /** A traced task's start is stamped before it runs and its end after. */
    @Test
    public void tracedTaskIsStampedStartThenEnd() throws Exception {
        ScenarioTracker.typeCounts[ThreadType.IoThread.ordinal()] = 1;
        try {
            CallableTask<Void> task = new CallableTask<>(ThreadBiz.BS, "test#trace", () -> {
                SystemClock.sleep(20);
                return null;
            }, ThreadType.IoThread);
            task.call();
            TaskTrace trace = task.getTracer();
            assertTrue(trace.startUptime + " -> " + trace.endUptime, trace.endUptime - trace.startUptime >= 20);
        } finally {
            ScenarioTracker.typeCounts[ThreadType.IoThread.ordinal()] = 0;
        }
    }
}
