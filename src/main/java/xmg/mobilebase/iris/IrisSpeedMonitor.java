/*
 * Keeps a rolling list of recent download speed samples, each paired with the uptime at which it
 * was reported. recordSample takes the time on the calling thread, then appends the sample on the
 * shared worker thread under lockObj. Once more than a second has passed since the window began,
 * the window restarts and samples older than a second are pruned from the front.
 */
package xmg.mobilebase.iris;

import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;


/**
 *    下载实时速度监控
 */
public class IrisSpeedMonitor {
    private static volatile IrisSpeedMonitor instance;
    private final List<Pair<Long, Long>> speedCountList = new ArrayList<>();
    private final Object lockObj = new Object();
    /**
     * Uptime of the first sample since the last prune; it is reset when the list is empty or when
     * a prune runs.
     */
    private long windowStartTime = 0;

    private IrisSpeedMonitor() {

    }

    /**
     * Assumes the list is in time order: it scans from the oldest sample and stops at the first
     * one no more than a second old, using its own clock reading. Example: with samples at 0, 400
     * and 900 and a prune at 1500, it drops 0 and 400 and keeps 900. Callers must hold lockObj.
     */
    private void clearExpiredData(){
        IrisLogger.debug("Iris.SpeedMonitor", "clear data");
        long now = SystemClock.uptimeMillis();
        List<Pair<Long, Long>> removeItems = new ArrayList<>();
        for (Pair<Long, Long> n: speedCountList) {
            if ((now - n.first <= DateUtils.SECOND_IN_MILLIS)) {
                break;
            }else{
               removeItems.add(n);
            }
        }

        speedCountList.removeAll(removeItems);
        IrisLogger.debug("Iris.SpeedMonitor", "clear data end, remove " + removeItems.size() + " data");
    }

    @NonNull
    public static IrisSpeedMonitor getInstance() {
        if (instance == null) {
            synchronized (IrisSpeedMonitor.class) {
                if (instance == null) {
                    instance = new IrisSpeedMonitor();
                }
            }
        }
        return instance;
    }

    public void recordSample(long speed) {
        // Captured before posting, so the stored time is when the sample was reported, not when
        // the worker handled it.
        final long now = SystemClock.uptimeMillis();
        IrisSharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                int size;
                synchronized (lockObj){
                    if(speedCountList.isEmpty()) {
                        windowStartTime = now;
                    }

                    speedCountList.add(new Pair<>(now, speed));
                    if(now - windowStartTime > DateUtils.SECOND_IN_MILLIS) {
                        windowStartTime = now;
                        clearExpiredData();
                    }

                    size = speedCountList.size();
                }
                IrisLogger.debug("Iris.SpeedMonitor", "data length:" + size);
            }
        });
    }
}
