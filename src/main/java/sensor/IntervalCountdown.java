package sensor;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * Ticks every tickInterval until targetTime, then calls onFinish. The Handler takes the
 * constructing thread's Looper, so the object must be built on a Looper thread.
 */
abstract class IntervalCountdown {
    private boolean stopped = false;
    private final long millisInFuture;
    private final long tickInterval;
    private long targetTime;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Locks the same monitor as cancel and start, so a cancel cannot interleave with a
            // tick in progress.
            synchronized (IntervalCountdown.this) {
                if (IntervalCountdown.this.stopped) {
                    return;
                }
                // Measured against a fixed elapsedRealtime target, so time spent in callbacks does
                // not add drift.
                final long remaining = IntervalCountdown.this.targetTime - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    IntervalCountdown.this.onFinish();
                } else {
                    final long start = SystemClock.elapsedRealtime();
                    IntervalCountdown.this.onTick(remaining);
                    final long consume = SystemClock.elapsedRealtime() - start;
                    long delay;
                    // For the final partial interval, wait exactly the remaining time so onFinish
                    // lands on the target.
                    if (remaining < IntervalCountdown.this.tickInterval) {
                        delay = remaining - consume;
                        if (delay < 0) {
                            delay = 0;
                        }
                    } else {
                        delay = IntervalCountdown.this.tickInterval - consume;
                        // If onTick overran, missed ticks are skipped rather than fired back to
                        // back. With interval 1000 and a 2300 ms tick, -1300 becomes 700.
                        while (delay < 0) {
                            delay += IntervalCountdown.this.tickInterval;
                        }
                    }
                    sendMessageDelayed(obtainMessage(1), delay);
                }
            }
        }
    };

    public IntervalCountdown(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.tickInterval = countDownInterval;
    }

    public abstract void onFinish();

    public abstract void onTick(long millisUntilFinished);

    /**
     * A message already being handled sees stopped and returns.
     */
    public final synchronized void cancel() {
        stopped = true;
        handler.removeMessages(1);
    }

    public final synchronized IntervalCountdown start() {
        stopped = false;
        // A non-positive duration calls onFinish synchronously inside start, with no tick.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        targetTime = SystemClock.elapsedRealtime() + millisInFuture;
        // The first message is sent at once, so the first onTick fires immediately with the full
        // duration remaining.
        handler.sendMessage(handler.obtainMessage(1));
        return this;
    }
}
