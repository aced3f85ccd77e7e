/*
 * Wraps one non-reference-counted partial wake lock and records how long it is held while the app
 * is in the foreground versus the background. A timed lock opens a LockRecord and schedules a
 * releaser on a main-looper handler. Every change to the record state is posted to that same
 * handler, so it runs on one thread in posting order. Foreground switches from the status listener
 * are split into the open record's durations. Releasing the held lock closes the record, adds its
 * durations to running totals and sends them in one report, after which all bookkeeping is reset.
 */
package xmg.mobilebase.basiccomponent.titan.nv.comm;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import track.TrackReporter;
import experiment.ExperimentConfig;

import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;

public class WakerLock {

    private static final String TAG = "Titan:WakerLock";

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Handler on the main looper; the releaser and all record bookkeeping run here, which
     * serializes access to the record fields below.
     */
    private Handler mHandler = null;

    /**
     * Timeout path: posted with a delay by the timed lock and removed by every lock and unlock
     * call, so only the most recently scheduled timeout can fire.
     */
    private Runnable mReleaser = new Runnable() {
        @Override
        public void run() {
            long startLockCost = System.currentTimeMillis();
            unLockInternal(UnlockScene.TIMEOUT);
            Logger.info(TAG, "mHandler run mReleaser cost:%d", System.currentTimeMillis() - startLockCost);
        }
    };


    /**
     * Read from an experiment in the constructor; when true, finalize only releases the lock and
     * skips the record and report.
     */
    private boolean finalizeUnlockOpt = false;

    private AppStatusManager.AppStatusListener appStatusListener = null;

    /**
     * -1 means no timed lock since the last report; set by the first lockEventProcess and reset
     * after each report.
     */
    private long firstLockTs = -1;

    // 是否跳过过 WakeLock 加锁
    private boolean hasSkip = false;

    /**
     * The record of the lock currently open, or null when none is open.
     */
    private LockRecord curLockRecord = null;

    /**
     * Closed records waiting for the next report; before each add the oldest entry is dropped if
     * the size exceeds 100, so it holds at most 101 entries.
     */
    private ArrayList<LockRecord> historyLockRecords = new ArrayList<>();

    /**
     * Sums of the closed records' durations since the last report; the per-record values are added
     * before each record goes into history.
     */
    private long accumulativeForegroundLockDuration = 0;
    private long accumulativeBackgroundLockDuration = 0;

    private String bizname = "default";

    /**
     * Tag sent with the report: ACTIVE comes from unLock, FINALIZE from finalize and TIMEOUT from
     * the releaser.
     */
    enum UnlockScene {
        ACTIVE,
        FINALIZE,
        TIMEOUT
    }

    /**
     * One lock period whose time is split into foreground and background slices, using the
     * recorded switch events.
     */
    static class LockRecord {

        // 加锁时长
        private long lockTimeout = -1;
        // 加锁开始时间
        private long lockStartTs = -1;
        // 结束锁时间
        private long lockEndTs = -1;
        // 加锁时所处的前后台标识 前台 true 后台 false
        private boolean isForegroundWhenLockStart = false;
        // 加锁原因
        private String reason = null;
        // 该次加锁期间发生前后台切换的历史事件
        private ArrayList<ForegroundEvent> historyForegroundEvents = new ArrayList<>();

        private long foregroundLockDuration = 0;
        private long backgroudLockDuration = 0;

        /*
         * 以最后一次前后台切换（无切换时为加锁开始）为起点累计时长
         * */
        public void endLock(long endTs) {
            lockEndTs = endTs;

            // Example: a lock starts at 1000 in the foreground and switches to the background at
            // 1500, and endLock is called at 2200. The switch added 500 to the foreground, and
            // only the last slice, 2200-1500=700, is added to the background here.
            long tmpStartTs = lockStartTs;
            // With no valid start, the end time is kept but no duration is added.
            if (lockStartTs < 0) {
                Logger.error(TAG, "endLock but lockStartTs:%d invalid", lockStartTs);
                return;
            }

            // 至少 historyForegroundEvents 要等于空才能够标识是否属于前台
            boolean isCurForegroundState = isForegroundWhenLockStart;

            if (!historyForegroundEvents.isEmpty()) {
                ForegroundEvent event = historyForegroundEvents.get(historyForegroundEvents.size() - 1);
                isCurForegroundState = event.isForeground;
                tmpStartTs = event.changeForegroundTs;
            }

            if (isCurForegroundState) {
                foregroundLockDuration += (endTs - tmpStartTs);
            } else {
                backgroudLockDuration += (endTs - tmpStartTs);
            }
        }

        public long getBackgroudLockDuration() {
            return backgroudLockDuration;
        }

        public long getForegroundLockDuration() {
            return foregroundLockDuration;
        }

        public void onForegroundChange(@NonNull ForegroundEvent event) {
            long tmpStartTs = lockStartTs;
            if (lockStartTs < 0) {
                Logger.verbose(TAG, "onForegroundChange %s, but lockStartTs:%d invalid", event, lockStartTs);
                return;
            }

            // 至少 historyForegroundEvents 要等于空才能够标识是否属于前台
            boolean isCurForegroundState = isForegroundWhenLockStart;

            // The state and start of the slice now ending come from the latest event, or from the
            // lock start if there has been no switch yet.
            if (!historyForegroundEvents.isEmpty()) {
                ForegroundEvent lastEvent = historyForegroundEvents.get(historyForegroundEvents.size() - 1);
                isCurForegroundState = lastEvent.isForeground;
                tmpStartTs = lastEvent.changeForegroundTs;
            }
            // 此时处于前台
            if (isCurForegroundState) {
                foregroundLockDuration += (event.changeForegroundTs - tmpStartTs);
            } else {
                backgroudLockDuration += (event.changeForegroundTs - tmpStartTs);
            }

            // Dropping the oldest event loses no time, because each slice was already added when
            // its event arrived and later slices depend only on the last event.
            if (historyForegroundEvents.size() > 100) {
                historyForegroundEvents.remove(0);
            }
            historyForegroundEvents.add(event);
        }

        /**
         * Only sets start data; durations stay 0 until a switch or endLock adds to them.
         */
        public void startLock(String reason, long startTs, boolean isForeground, long timeout) {
            lockStartTs = startTs;
            isForegroundWhenLockStart = isForeground;
            lockTimeout = timeout;

            this.reason = reason;
        }


        @Override
        public String toString() {
            return "LockRecord{" +
                    "lockTimeout=" + lockTimeout +
                    ", lockStartTs=" + lockStartTs +
                    ", lockEndTs=" + lockEndTs +
                    ", isForegroundWhenLockStart=" + isForegroundWhenLockStart +
                    ", reason='" + reason + '\'' +
                    ", historyForegroundEvents=" + historyForegroundEvents +
                    ", foregroundLockDuration=" + foregroundLockDuration +
                    ", backgroudLockDuration=" + backgroudLockDuration +
                    '}';
        }
    }

    /**
     * A foreground switch, stamped on the listener's thread at the moment of the switch, not when
     * the handler runs it.
     */
    static class ForegroundEvent {
        // 前后台的变更时间
        public long changeForegroundTs;
        // 标识是否前台
        public boolean isForeground;

        @Override
        public String toString() {
            return "ForegroundEvent{" +
                    "isForeground=" + isForeground +
                    ", changeForegroundTs=" + changeForegroundTs +
                    '}';
        }
    }

    /**
     * @param context     inject context
     * @param wakeLockDes 业务名，为空时使用 default
     */
    public WakerLock(Context context, String wakeLockDes) {
        // Any failure here is logged and leaves the lock and handler null. The public methods
        // catch the exceptions that then follow.
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            // Without reference counting, a single release frees the lock however many times it
            // was acquired, so repeated lock calls don't nest.
            wakeLock.setReferenceCounted(false);
            mHandler = new Handler(context.getMainLooper());

            appStatusListener = new AppStatusManager.AppStatusListener() {
                @Override
                public void onForegroundChange(boolean isForegournd) {
                    ForegroundEvent event = new ForegroundEvent();
                    event.isForeground = isForegournd;
                    event.changeForegroundTs = System.currentTimeMillis();
                    onForeground(event);
                }
            };

            if (!TextUtils.isEmpty(wakeLockDes)) {
                bizname = wakeLockDes;
            } else {
                Logger.warn(TAG, "WakerLock name is empty");
            }
            // parseBoolean yields true only for "true" in any case; any other value, including the
            // default, turns the option off.
            String expVal = ExperimentConfig.getExpValue("exp_wakelock_finalize_opt_6210", "false");
            finalizeUnlockOpt = Boolean.parseBoolean(expVal);
            Logger.debug(TAG, "bizname:" + bizname + ", finalizeUnlockOpt:" + finalizeUnlockOpt + ", expVal:" + expVal);
        } catch (Exception e) {
            Logger.error(TAG, "WakerLock e:%s", Log.getStackTraceString(e));
        }
    }


    /*
     * 在加锁事件下，记录加锁信息到 LockRecord
     * */
    private void lockEventProcess(final String reason, final long curTs, final long lockTimeout, final boolean curForeground) {
        final boolean cachedForegroundStatus = curForeground;

        // The time and foreground state are captured by the caller before posting, so the record
        // reflects the call time, not when the handler gets to it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startLockCost = System.currentTimeMillis();

                if (firstLockTs < 0) {
                    firstLockTs = curTs;
                }

                // A record left open by an earlier lock is closed at this start time and moved to
                // history. Its durations are added to the totals, but no report is sent until an
                // actual release.
                if (curLockRecord != null) {
                    curLockRecord.endLock(curTs);
                    if (historyLockRecords.size() > 100) {
                        historyLockRecords.remove(0);
                    }

                    accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
                    accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
                    historyLockRecords.add(curLockRecord);
                    curLockRecord = null;
                }

                curLockRecord = new LockRecord();
                curLockRecord.startLock(reason, curTs, cachedForegroundStatus, lockTimeout);

                Logger.info(TAG, "mHandler run lockEventProcess cost:%d, curTs:%d, lockTimeout:%d, curForeground:%s",
                        System.currentTimeMillis() - startLockCost, curTs,
                        lockTimeout, cachedForegroundStatus);
            }
        });
    }

    /*
     * 前后台变更事件下 累计刷新当前 LockRecord 信息
     * */
    private void onForeground(@NonNull final ForegroundEvent event) {
        // Switches that arrive while no record is open are logged and otherwise ignored.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startLockCost = System.currentTimeMillis();

                if (curLockRecord != null) {
                    curLockRecord.onForegroundChange(event);
                }
                Logger.important(TAG, "mHandler run onForeground cost:%d, event:%s curLockRecord valid:%s",
                        System.currentTimeMillis() - startLockCost, event, curLockRecord != null);
            }
        });
    }


    private void unLockInternal(UnlockScene scene) {
        try {
            // Cancels any pending timeout first, so it can't release a lock later or report a
            // second time.
            mHandler.removeCallbacks(mReleaser);
            // Closing the record and reporting happen only when the lock was really held. A
            // skipped lock was never acquired, so its record stays open until the next lock call
            // closes it.
            if (wakeLock.isHeld()) {
                wakeLock.release();
                // 结束此次加锁，并且进一步调整相关记录数据
                unlockEventProcess(System.currentTimeMillis(), scene);
            }
        } catch (Exception e) {
            Logger.error(TAG, "unLock e:%s, scene:%s", Log.getStackTraceString(e), scene);
        }
    }


    /*
     * 结束某次加锁会计算 LockRecord 相关的前后台时长信息
     * 随后上报累计汇总数据并重置
     * */
    private void unlockEventProcess(final long curTs, final UnlockScene scene) {
        // Closes the open record, reports the totals and history accumulated since the first lock,
        // then clears everything for the next cycle.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long startLockCost = System.currentTimeMillis();

                if (curLockRecord != null) {
                    curLockRecord.endLock(curTs);
                    if (historyLockRecords.size() > 100) {
                        historyLockRecords.remove(0);
                    }

                    accumulativeBackgroundLockDuration += curLockRecord.getBackgroudLockDuration();
                    accumulativeForegroundLockDuration += curLockRecord.getForegroundLockDuration();
                    historyLockRecords.add(curLockRecord);
                    curLockRecord = null;
                } else {
                    Logger.verbose(TAG, "unLockInternal scene:%s but curLockRecord null", scene);
                }

                Map<String, String> extraMap = new HashMap<>();
                // The whole history is sent as one string built from each record's toString.
                extraMap.put("HistoryLockRecord", "" + String.valueOf(historyLockRecords));

                Map<String, Long> metricsMap = new HashMap<>();
                metricsMap.put("FirstLockTs", firstLockTs);
                metricsMap.put("UnlockTs", System.currentTimeMillis());
                metricsMap.put("BackgroundLockDuration", accumulativeBackgroundLockDuration);
                metricsMap.put("ForgroundLockDuration", accumulativeForegroundLockDuration);

                // Skip tells whether any timed lock since the last report was skipped instead of
                // acquired.
                Map<String, String> tagMap = new HashMap<>();
                // 是否跳过过加锁，true 为跳过
                tagMap.put("Skip", "" + hasSkip);
                tagMap.put("UnlockScene", "" + String.valueOf(scene));
                tagMap.put("BizName", "" + bizname);

                PmmParams params = new PmmParams.Builder().
                        groupId(90415L).extras(extraMap).metrics(metricsMap).tags(tagMap).build();

                TrackReporter.getInstance().track(params);
                if (scene == UnlockScene.FINALIZE) {
                    Logger.verbose(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tagMap, metricsMap, extraMap);
                } else {
                    Logger.info(TAG, "report PMM tags:%s, metrics:%s, extras:%s", tagMap, metricsMap, extraMap);
                }

                // The reset runs after the report so the next report starts from the next lock;
                // hasSkip is cleared along with the totals.
                firstLockTs = -1;
                hasSkip = false;
                curLockRecord = null;
                // 加锁统计
                historyLockRecords = new ArrayList<>();

                accumulativeForegroundLockDuration = 0;
                accumulativeBackgroundLockDuration = 0;
                Logger.info(TAG, "mHandler run unlockEventProcess cost:%d, curTs:%d, scene:%s",
                        System.currentTimeMillis() - startLockCost, curTs,
                        scene);
            }
        });
    }

    @Override
    protected void finalize() {
        // With the option off, finalize goes through the normal release path, so it also closes
        // the record and reports with the FINALIZE scene.
        if (finalizeUnlockOpt) {
            try {
                // 直接释放，不记录也不上报
                mHandler.removeCallbacks(mReleaser);
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                Logger.error(TAG, "unLock e:%s", Log.getStackTraceString(e));
            }
        } else {
            unLockInternal(UnlockScene.FINALIZE);
        }
    }

    /**
     * Reports false when the query throws, for example when the constructor failed to create the
     * lock.
     */
    public boolean isLocking() {
        try {
            return wakeLock.isHeld();
        } catch (Exception e) {
            Logger.error(TAG, "isLocking e:%s", Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Acquires with no timeout and opens no record. Removing the releaser keeps an earlier timeout
     * from cutting this lock short, so it stays held until unLock.
     */
    public void lock(String reason) {
        try {
            mHandler.removeCallbacks(mReleaser);
            wakeLock.acquire();
        } catch (Exception e) {
            Logger.error(TAG, "lock e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * The record is opened before the skip check, so skipped locks still count toward the report's
     * durations, and hasSkip marks them.
     */
    public void lock(String reason, long timeInMills) {
        try {
            long startLockCost = System.currentTimeMillis();
            boolean curForeground = AppStatusManager.isForeground();
            lockEventProcess(reason, startLockCost, timeInMills, curForeground);

            // When the delegate asks to skip, the method returns before acquiring the lock or
            // scheduling a timeout.
            boolean needSkipWakeLock = Titan.getAppDelegate().getBizFuncDelegate().needSkipWakeLock();
            Logger.important(TAG, "needSkipWakeLock:%s, lock reason:%s, timeInMills:%d, finalizeUnlockOpt:%s",
                    needSkipWakeLock, reason, timeInMills, finalizeUnlockOpt);

            if (needSkipWakeLock) {
                hasSkip = true;
                return;
            }

            lock(reason);

            // Example: lock("x", 5000) at time t releases at t+5000. A second timed lock at t+2000
            // removes that releaser and posts a new one, so the release moves to t+7000.
            mHandler.postDelayed(mReleaser, timeInMills);
        } catch (Exception e) {
            Logger.error(TAG, "lock timeInMills e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * A manual release; it does nothing unless the lock is held, and otherwise reports with the
     * ACTIVE scene.
     */
    public void unLock() {
        unLockInternal(UnlockScene.ACTIVE);
    }
}
