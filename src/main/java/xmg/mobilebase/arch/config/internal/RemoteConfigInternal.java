/*
 * Serves remote configuration reads (string values, boolean flags and experiment values) and
 * decides when to report which experiment tags were seen. A read first checks an optional debugger
 * override and records the key once isCompleted() holds. It then asks the ConfigDelegate's context
 * or ConfigFacade for the value. getRawString caches the looked-up tag for joinExpTags and, when
 * the item's strategy allows, queues autoTriggerReport; that goes through tryReportTag and
 * shouldTrack to throttle reports per key by hour buckets, and through reportWithStrategy to add a
 * random delay when the random-report switch is on. The report-time store, the in-memory time map
 * and the delayed and first-report flag maps are shared by these steps, while buildPmmReport turns
 * the track configs' group and dimension filters into a comma-joined tag list for monitoring
 * reports.
 */
package xmg.mobilebase.arch.config.internal;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.config5.ConfigErrorReporter;
import app.config5.KeyValueStore;
import remoteconfig.ControlCenterHolder;
import remoteconfig.ReportUtils;
import remoteconfig.debug.AbDebugger;
import remoteconfig.debug.ConfigDebugger;
import remoteconfig.debug.MonikaDebugger;
import app.callback4.AbChangeListener;
import app.callback4.NamedListener;
import app.callback4.NamedValueListener;
import app.callback4.PairCallback;
import app.callback4.PairListener;
import app.callback4.TripleListener;
import log.Logger;
import app.remoteconfig2.RemoteConfigReporter;
import app.remoteconfig3.ContextTrigger;
import app.remoteconfig3.MainTrigger;
import remoteconfig2.ConfigUtils;
import remoteconfig2.CoreCostMonitor;
import remoteconfig2.RemoteConfigSwitches;
import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.internal.ab.ABWorker;
import xmg.mobilebase.arch.config.internal.abexp.ABExpCache;
import xmg.mobilebase.arch.config.internal.abexp.ABExpPairs;
import xmg.mobilebase.arch.config.internal.abexp.ABExpWorker;
import xmg.mobilebase.arch.config.internal.abexp.AbExpTrackConfigModel;
import xmg.mobilebase.arch.config.internal.abexp.AbExpValue;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

/**
 * Listener registrations go to the ListenerManager and lifecycle calls go to the ConfigDelegate;
 * clearCache, refresh, start, stop and isInitialized act only when the delegate also implements
 * ContextTrigger or MainTrigger.
 */
public class RemoteConfigInternal extends RemoteConfig {

    /**
     * Returned by getGatewayHeader; a new header value makes it clear the AB snapshot in the
     * delegate's context.
     */
    private final NamedListener monicaListener;
    private RemoteConfig.Options2 configuration;
    /**
     * Counts sampled cost records from getBooleanFast: values 1 to 5 are sample indexes, and 6
     * marks that the pending records were flushed and ordinary sampling is over.
     */
    private final AtomicInteger sampleCounter = new AtomicInteger(0);
    /**
     * Last report time in milliseconds per experiment key, used by shouldTrack only while
     * frequency persistence is off, so it is lost when the process ends.
     */
    private final Map<String, Long> lastReportTimes = new ConcurrentHashMap<>();
    /**
     * Persistent store holding each experiment key's last report time in milliseconds, plus the
     * 'exp_tag_report_day' day string and the 'exp_tag_report_uid' user id; shouldTrack clears all
     * of it when the day changes.
     */
    private final Supplier<KeyValueStore> reportTimeStore = RemoteConfig.getProvider().getCachedStore("exp_tag_report_time", true);
    /**
     * This map and the next two record keys read through getString, getBooleanFast and
     * getRawString respectively once isCompleted() is true; only the key set matters, as each
     * value is an empty string.
     */
    private final Map<String, String> stringKeyRecord = new ConcurrentHashMap<>();
    private final Map<String, String> boolKeyRecord = new ConcurrentHashMap<>();
    private final Map<String, String> expKeyRecord = new ConcurrentHashMap<>();
    private final Random random = new Random();
    /**
     * Per-key flag set to TRUE once a randomized report for the current frequency bucket has been
     * sent or claimed; shouldTrack sets it back to FALSE when a new bucket starts, and the map
     * doubles as the lock for scheduled reports.
     */
    private final Map<String, Boolean> delayedReportFlags = new ConcurrentHashMap<>();
    /**
     * The three debuggers stay null unless RemoteConfig.isReady() was true at construction; while
     * null, the getters skip the override step.
     */
    private ConfigDebugger stringDebugger;
    private AbDebugger boolDebugger;
    private MonikaDebugger expDebugger;
    /**
     * Receives every listener registration; registerObserver and addDataListener return without
     * registering when it is null.
     */
    private final ListenerManager delegate;
    /**
     * Supplies the context (experiment pairs, caches, flag suppliers, stores) that every read goes
     * through.
     */
    private final ConfigDelegate configProvider;
    /**
     * Set to TRUE by shouldTrack when a key has no stored report time, so reportWithStrategy sends
     * that first report at once, with no strategy delay, and then resets it to FALSE.
     */
    private final Map<String, Boolean> firstReportFlags = new ConcurrentHashMap<>();

    RemoteConfigInternal(ListenerManager listenerManager, final ConfigDelegate configDelegate) {
        this.delegate = listenerManager;
        this.configProvider = configDelegate;
        long startTime = System.currentTimeMillis();
        // Debugger setup cost is reported only when the debuggers are actually built.
        if (RemoteConfig.isReady()) {
            this.stringDebugger = new ConfigDebugger();
            this.boolDebugger = new AbDebugger();
            this.expDebugger = new MonikaDebugger();
            ReportUtils.reportCostTime("debug_init", System.currentTimeMillis() - startTime);
        }
        this.monicaListener = new NamedListener() {
            @Override
            public void onChange(@Nullable String header) {
                // A null header means nothing to apply; the switch below is read through
                // getBooleanFast, so a debugger override for that key applies here too.
                if (header == null) {
                    return;
                }
                if (!RemoteConfigInternal.this.getBooleanFast("ab_monica_header_ab_exp_4780", false)) {
                    Logger.i("RemoteConfig.RemoteConfigInternal", "Monica-Header switch = False!!!");
                    return;
                }
                // Failures while clearing the snapshot are logged and sent to the error reporter
                // rather than thrown back to whoever invokes the listener.
                try {
                    Logger.i("RemoteConfig.RemoteConfigInternal", "Monica-Header switch = True!!!");
                    long startUptime = SystemClock.uptimeMillis();
                    configDelegate.context().clearAbSnapshot(header);
                    long cost = SystemClock.uptimeMillis() - startUptime;
                    Logger.i("RemoteConfig.RemoteConfigInternal", "onMonicaHeaderChanged cost: ".concat(String.valueOf(cost)));
                } catch (Throwable th) {
                    Logger.e("RemoteConfig.RemoteConfigInternal", "onMonicaHeaderChanged Error: ", th);
                    ConfigErrorReporter.reportSimple(ErrorCode.MonicaProcessException.code, "onMonicaHeaderChanged Error: " + th.getMessage());
                }
            }

            @Override
            @NonNull
            public String name() {
                // Fixed name under which this header listener identifies itself.
                return "XMG-AB-EXP";
            }
        };
    }

    /**
     * Sends a tag report now or after a random delay, and writes the send time to reportTimeStore
     * itself, because saveReportTime skips that write when the random-report switch is on. A key's
     * first report always goes out at once; a null strategy list or no matching strategy (delay 0)
     * also sends at once. Otherwise the first strategy whose vids contain the tag and whose hours
     * contain the current hour gives a delay in minutes.
     */
    private void reportWithStrategy(final String key, final String tag, final boolean isManual, List<AbExpTrackConfigModel.ReportStrategy> list) {
        final long now = System.currentTimeMillis();
        Logger.i("RemoteConfig.RemoteConfigInternal", "currentTime is " + now);
        // Checked before the strategy list so a key's first report is never delayed.
        if (Boolean.TRUE.equals(this.firstReportFlags.get(key))) {
            Logger.i("RemoteConfig.RemoteConfigInternal", "first report current day, report immediately");
            sendTriggerReport(key, tag, isManual);
            this.reportTimeStore.get().putLong(key, now);
            this.firstReportFlags.put(key, Boolean.FALSE);
            return;
        }
        // hour of day in UTC+8
        int currentHour = (int) ((now / 3600000 + 8) % 24);
        // Worked hour: at exactly 1,000,000 hours since the epoch, (1,000,000 + 8) % 24 = 0, so
        // strategies must list hour 0 to match; delay stays 0 when none matches.
        int delay = 0;
        if (list == null) {
            Logger.i("RemoteConfig.RemoteConfigInternal", "expTriggerRandomReportInfoList is null");
            sendTriggerReport(key, tag, isManual);
            this.reportTimeStore.get().putLong(key, now);
            return;
        }
        Logger.i("RemoteConfig.RemoteConfigInternal", "reportStrategyList is: " + list.toString());
        Iterator<AbExpTrackConfigModel.ReportStrategy> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            AbExpTrackConfigModel.ReportStrategy reportStrategy = it.next();
            if (reportStrategy != null) {
                Logger.i("RemoteConfig.RemoteConfigInternal", "tag is: " + tag + ", currentHourTime is: " + currentHour);
                // The tag must be a decimal integer here, since Integer.parseInt throws on
                // anything else; only the first matching strategy is used.
                if (ConfigUtils.containsInt(reportStrategy.getVids(), Integer.parseInt(tag)) && ConfigUtils.containsInt(reportStrategy.getTimes(), currentHour)) {
                    delay = reportStrategy.getDelay();
                    Logger.i("RemoteConfig.RemoteConfigInternal", "vid: " + tag + ", currentHourTime: " + currentHour + ", delayTime: " + delay);
                    break;
                }
            }
        }
        if (delay <= 0) {
            Logger.i("RemoteConfig.RemoteConfigInternal", "report exp tag immediately");
            sendTriggerReport(key, tag, isManual);
            this.reportTimeStore.get().putLong(key, now);
            return;
        }
        // A report for this key already went out or was claimed in the current bucket, so nothing
        // more is sent.
        if (hasDelayedReport(key)) {
            return;
        }
        // random delay in seconds, capped at the configured delay in minutes
        double gaussian = Math.abs(this.random.nextGaussian());
        // minute is the minute of the hour plus one, from 1 to 60. Worked example: delay 10 and
        // minute-of-hour 4 give minute 5; with |gaussian| 1.5, 1.5 / 3 / 5 * 10 * 60 = 60 seconds,
        // under the 600-second cap. Later minutes shrink the delay.
        int minute = (int) (now / 60000 % 60) + 1;
        int delaySeconds = Math.min((int) (gaussian / 3.0d / minute * delay * 60.0d), delay * 60);
        // Once more minutes of the hour have passed than the configured delay, the report is sent
        // at once and the flag is set, so later calls in this bucket stop at hasDelayedReport.
        if (minute > delay) {
            Logger.i("RemoteConfig.RemoteConfigInternal", "currentMinuteTime larger than delayTime, report tag immediately");
            sendTriggerReport(key, tag, isManual);
            this.delayedReportFlags.put(key, Boolean.TRUE);
            this.reportTimeStore.get().putLong(key, now);
            return;
        }
        Logger.i("RemoteConfig.RemoteConfigInternal", "delay report exp tag, actualDelaySecTime is: " + delaySeconds);
        // Several tasks may be scheduled for the same key before any runs, because the stored time
        // is only written when a report is sent; repeating the check inside the lock on
        // delayedReportFlags lets only the first task send.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#autoTriggerRandomReport", new Runnable() {
            @Override
            public void run() {
                if (RemoteConfigInternal.this.hasDelayedReport(key)) {
                    return;
                }
                synchronized (RemoteConfigInternal.this.delayedReportFlags) {
                    if (RemoteConfigInternal.this.hasDelayedReport(key)) {
                        return;
                    }
                    RemoteConfigInternal.this.delayedReportFlags.put(key, Boolean.TRUE);
                }
                RemoteConfigInternal.this.sendTriggerReport(key, tag, isManual);
                // The stored time is the actual send time, not the time the task was scheduled.
                RemoteConfigInternal.this.reportTimeStore.get().putLong(key, System.currentTimeMillis());
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Sends a single-entry map with the tag under 'ab_tag' through the provider; key and isManual
     * only appear in the log.
     */
    private void sendTriggerReport(String key, String tag, boolean isManual) {
        Logger.i("RemoteConfig.RemoteConfigInternal", "abTriggerReport key: " + key + " tag: " + tag + " isManual: " + isManual);
        Map<String, String> map = new HashMap<>();
        map.put("ab_tag", tag);
        RemoteConfig.getProvider().reportAbTag(map);
    }

    /**
     * True only when the flag is explicitly TRUE; an absent key counts as no delayed report.
     */
    private boolean hasDelayedReport(String key) {
        if (Boolean.TRUE.equals(this.delayedReportFlags.get(key))) {
            Logger.i("RemoteConfig.RemoteConfigInternal", "has delay report");
            return true;
        }
        return false;
    }

    /**
     * Queues the automatic report for a key read via getRawString; a null key is only logged and
     * an empty tag sends nothing. The task first lets resetOnUidChange drop a stale report time.
     * It then sends directly only when tryReportTag returns true, which happens when the
     * random-report switch is off; with the switch on, tryReportTag has already sent or scheduled
     * the report.
     */
    private void autoTriggerReport(final String key, final ABExpPairs.ABExpItem abExpItem, String tag) {
        if (key == null) {
            Logger.w("RemoteConfig.RemoteConfigInternal", "autoTriggerReport key is null");
        } else {
            if (TextUtils.isEmpty(tag)) {
                return;
            }
            final String reportTag = tag;
            ThreadTask runnable = new ThreadTask() {
                @Override
                public void run() {
                    RemoteConfigInternal.this.resetOnUidChange(key, abExpItem);
                    if (!RemoteConfigInternal.this.tryReportTag(key, reportTag, false)) {
                        return;
                    }
                    RemoteConfigInternal.this.sendTriggerReport(key, reportTag, false);
                }

                @Override
                public boolean isUrgent() {
                    return ThreadGuard.accept(this);
                }

                @Override
                public String getTaskName() {
                    return TaskUtils.findTaskName(this);
                }
            };
            // Runs either on the BS thread pool or on a custom BS handler, as chosen by the
            // control center at each call.
            if (!ControlCenterHolder.getControlCenter().useHandlerThread()) {
                ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#autoTriggerReport", runnable);
            } else {
                HandlerBuilder.createCustom(ThreadBiz.BS).post("RemoteConfig#autoTriggerReport", runnable);
            }
        }
    }

    /**
     * For strategy-1 items with uid checking on, a change of logged-in user removes the key's
     * stored report time, so shouldTrack treats the next read as a first report. The first uid
     * seen is just stored, and an empty current uid leaves everything unchanged.
     */
    private void resetOnUidChange(String key, ABExpPairs.ABExpItem abExpItem) {
        if (abExpItem.strategy != 1) {
            return;
        }
        if (ControlCenterHolder.getControlCenter().isUidCheckEnabled()) {
            String uid = RemoteConfig.getProvider().getUserId();
            if (TextUtils.isEmpty(uid)) {
                return;
            }
            String lastUid = this.reportTimeStore.get().get("exp_tag_report_uid", "");
            if (TextUtils.isEmpty(lastUid)) {
                Logger.i("RemoteConfig.RemoteConfigInternal", "last report uid is empty");
                this.reportTimeStore.get().putString("exp_tag_report_uid", uid);
            } else {
                if (lastUid.equals(uid)) {
                    return;
                }
                Logger.i("RemoteConfig.RemoteConfigInternal", "current uid is not equal to last report uid");
                this.reportTimeStore.get().remove(key);
                this.reportTimeStore.get().putString("exp_tag_report_uid", uid);
            }
        }
    }

    /**
     * Calendar field 1 is YEAR, 2 is MONTH counted from 0 (hence the + 1) and 5 is DAY_OF_MONTH,
     * so month index 2 is written as 3 in the year_month_day string.
     */
    private String getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        if (calendar == null) {
            return "";
        }
        return calendar.get(1) + "_" + (calendar.get(2) + 1) + "_" + calendar.get(5);
    }

    /**
     * Returns the item's value only when it passes its targeting rules, otherwise null so the
     * caller falls back to its default. Items with a strategy other than 1 and no site lists pass
     * unchecked. Strategy 1 needs the current user id to equal the id the data was fetched for. A
     * non-empty inSites list needs the current region in it, and a non-empty outSides list rejects
     * a region in it, though a null region passes that check. Example: inSites [A, B] with region
     * C gives null.
     */
    private String getRealValue(ABExpPairs.ABExpItem abExpItem) {
        List<String> inSiteList;
        List<String> outSideList;
        if (abExpItem.strategy == 1 || (((inSiteList = abExpItem.inSites) != null && !inSiteList.isEmpty()) || ((outSideList = abExpItem.outSides) != null && !outSideList.isEmpty()))) {
            if (abExpItem.strategy == 1) {
                String uid = RemoteConfig.getProvider().getUserId();
                Logger.i("RemoteConfig.RemoteConfigInternal", "getRealValue curUid: " + uid + " dataUid: " + ABExpWorker.getDataUid());
                if (uid == null || !uid.equals(ABExpWorker.getDataUid())) {
                    return null;
                }
            }
            String region = RemoteConfig.getProvider().getRegion();
            Logger.i("RemoteConfig.RemoteConfigInternal", "getRealValue curRegion: " + region);
            List<String> inSites = abExpItem.inSites;
            if (inSites != null && !inSites.isEmpty()) {
                Logger.i("RemoteConfig.RemoteConfigInternal", "data in Region: " + abExpItem.inSites);
                if (region == null || !abExpItem.inSites.contains(region)) {
                    return null;
                }
            }
            List<String> outSides = abExpItem.outSides;
            if (outSides != null && !outSides.isEmpty()) {
                Logger.i("RemoteConfig.RemoteConfigInternal", "data out Region: " + abExpItem.outSides);
                if (region != null && abExpItem.outSides.contains(region)) {
                    return null;
                }
            }
        }
        return abExpItem.value;
    }

    /**
     * Tells whether the map's value for key, reduced to one string, is among filterValues. A list
     * contributes only its first element, as text when it is a Long or Float and as an empty
     * string for other types; a null first element or an empty list matches only when filterValues
     * contains null. A String value is used as is, any other type as an empty string. Example: {k:
     * [3L]} with filter ["3"] matches.
     */
    private boolean isMatchKey(@Nullable Map<String, ?> map, @NonNull String key, @NonNull List<String> filterValues) {
        if (isMapEmpty(map) || !map.containsKey(key)) {
            return false;
        }
        Object value = map.get(key);
        if (value == null) {
            return false;
        }
        Logger.i("RemoteConfig.RemoteConfigInternal", "isMatchKey key: " + key + " obj: " + value);
        String matchValue = "";
        if (value instanceof List) {
            List values = (List) value;
            value = values.isEmpty() ? null : values.get(0);
            if (value == null) {
                return filterValues.contains(null);
            }
            if (value instanceof Long) {
                matchValue = String.valueOf((Long) value);
            } else if (value instanceof Float) {
                matchValue = String.valueOf((Float) value);
            }
        } else if (value instanceof String) {
            matchValue = (String) value;
        }
        return filterValues.contains(matchValue);
    }

    /**
     * Decides whether a report is due for key under the config's frequency, counted in hours;
     * frequency 0 always reports. Hours since the epoch are grouped into buckets of frequency
     * hours, and a report is due when the last report's bucket differs from now's. With the fix
     * switch on, both hours are shifted by 8 first, so a 24-hour bucket starts at 16:00 UTC rather
     * than 00:00 UTC. Example: frequency 6, last hour 100 and now hour 101 share bucket 16, while
     * now hour 102 falls in bucket 17.
     */
    private boolean shouldTrack(String key, AbExpTrackConfigModel abExpTrackConfigModel) {
        boolean needReport;
        int frequency = abExpTrackConfigModel.getFrequency();
        if (frequency == 0) {
            return true;
        }
        // Without persistence the times live only in lastReportTimes; the first read of a key
        // reports and starts the clock.
        if (!ControlCenterHolder.getControlCenter().isFrequencyPersistenceEnabled()) {
            Long lastTime = this.lastReportTimes.get(key);
            if (lastTime == null) {
                Logger.w("RemoteConfig.RemoteConfigInternal", "shouldTrack last report time is null");
                this.lastReportTimes.put(key, Long.valueOf(System.currentTimeMillis()));
                return true;
            }
            long now = System.currentTimeMillis();
            long nowHour = now / 3600000;
            long lastHour = lastTime.longValue() / 3600000;
            if (!RemoteConfigSwitches.isOpenFixExpReportTime()) {
                needReport = lastHour / ((long) frequency) != nowHour / ((long) frequency);
            } else {
                needReport = (lastHour + 8) / ((long) frequency) != (nowHour + 8) / ((long) frequency);
            }
            if (needReport) {
                Logger.i("RemoteConfig.RemoteConfigInternal", "report key: " + key);
                // A new bucket clears the delayed flag so reportWithStrategy may send again.
                this.delayedReportFlags.put(key, Boolean.FALSE);
                this.lastReportTimes.put(key, Long.valueOf(now));
                return true;
            }
            return false;
        }
        Logger.i("RemoteConfig.RemoteConfigInternal", "open frequency persistence, key is " + key);
        long now = System.currentTimeMillis();
        String reportDay = this.reportTimeStore.get().get("exp_tag_report_day", "");
        Logger.i("RemoteConfig.RemoteConfigInternal", "dayOfReportTime is " + reportDay);
        String currentDay = getCurrentDay();
        Logger.i("RemoteConfig.RemoteConfigInternal", "currentDay is " + currentDay);
        // A new calendar day, or no stored day, wipes the whole store, including every key's time
        // and the stored uid, so every key reports again as a first report.
        if (reportDay != null && !reportDay.equals(currentDay)) {
            this.reportTimeStore.get().clear();
            this.reportTimeStore.get().putString("exp_tag_report_day", currentDay);
        }
        long lastTime = this.reportTimeStore.get().getLong(key, 0L);
        Logger.i("RemoteConfig.RemoteConfigInternal", "lastReportTime is " + lastTime);
        boolean triggerRandomReport = RemoteConfigSwitches.isTriggerRandomReport();
        // A zero time means the key was never reported or was wiped; the first-report flag makes
        // reportWithStrategy send without delay.
        if (lastTime == 0) {
            Logger.w("RemoteConfig.RemoteConfigInternal", "shouldTrack last report time is null");
            saveReportTime(triggerRandomReport, key, now);
            this.firstReportFlags.put(key, Boolean.TRUE);
            return true;
        }
        long nowHour = now / 3600000;
        long lastHour = lastTime / 3600000;
        if (!RemoteConfigSwitches.isOpenFixExpReportTime()) {
            if (lastHour / ((long) frequency) == nowHour / ((long) frequency)) {
                return false;
            }
        } else if ((lastHour + 8) / ((long) frequency) == (nowHour + 8) / ((long) frequency)) {
            return false;
        }
        Logger.i("RemoteConfig.RemoteConfigInternal", "report key: " + key);
        this.delayedReportFlags.put(key, Boolean.FALSE);
        saveReportTime(triggerRandomReport, key, now);
        return true;
    }

    /**
     * Strategy 2 triggers only when the provider's isAbEnabled returns false for this key and
     * value. Strategy 1 triggers only when the current user id equals the data's user id, and any
     * other strategy always triggers.
     */
    private boolean shouldTriggerAutoTrack(String key, ABExpPairs.ABExpItem abExpItem, String tag) {
        int strategy = abExpItem.strategy;
        if (strategy == 2) {
            return !RemoteConfig.getProvider().isAbEnabled(key, new AbExpValue(abExpItem.strategy, tag));
        }
        if (strategy == 1) {
            String uid = RemoteConfig.getProvider().getUserId();
            Logger.i("RemoteConfig.RemoteConfigInternal", "shouldTriggerAutoTrack cur: " + uid + " dataUid: " + ABExpWorker.getDataUid());
            if (uid == null || !uid.equals(ABExpWorker.getDataUid())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Before RemoteConfig is initialized the key goes into pendingErrorKeys, as in the other
     * getters; the value and the listener registration come from the ListenerManager.
     */
    @Override
    public boolean getBooleanSync(@Nullable String key, boolean defaultValue, AbChangeListener booleanListener) {
        if (!RemoteConfig.initialized) {
            RemoteConfig.pendingErrorKeys.add(key);
        }
        return this.delegate.registerAbChangeListener(key, defaultValue, booleanListener);
    }

    @Override
    public void registerObserver(PairListener pairListener) {
        if (!RemoteConfig.initialized) {
            // With no key to record, the first 400 characters of the caller's stack trace are kept
            // instead; addDataListener and addGlobalListener do the same.
            String stackTraceString = Log.getStackTraceString(new Throwable());
            RemoteConfig.pendingErrorKeys.add(stackTraceString.substring(0, Math.min(400, stackTraceString.length())));
        }
        ListenerManager listenerManager = this.delegate;
        if (listenerManager == null) {
            return;
        }
        listenerManager.registerPairListener(pairListener);
    }

    @Override
    public void addDataListener(PairCallback pairCallback) {
        if (!RemoteConfig.initialized) {
            String stackTraceString = Log.getStackTraceString(new Throwable());
            RemoteConfig.pendingErrorKeys.add(stackTraceString.substring(0, Math.min(400, stackTraceString.length())));
        }
        ListenerManager listenerManager = this.delegate;
        if (listenerManager == null) {
            return;
        }
        listenerManager.registerPairCallback(pairCallback);
    }

    @Override
    public void addGlobalListener(GlobalListener globalListener) {
        if (!RemoteConfig.initialized) {
            String stackTraceString = Log.getStackTraceString(new Throwable());
            RemoteConfig.pendingErrorKeys.add(stackTraceString.substring(0, Math.min(400, stackTraceString.length())));
        }
        this.delegate.addGlobalListener(globalListener);
    }

    @Override
    public void removeGlobalListener(GlobalListener globalListener) {
        this.delegate.removeGlobalListener(globalListener);
    }

    @Override
    public void clearCache() {
        ConfigDelegate configDelegate = this.configProvider;
        // Only a ContextTrigger delegate reacts, receiving an experiment update with null
        // arguments and the 'other' source; otherwise this does nothing.
        if (configDelegate instanceof ContextTrigger) {
            ((ContextTrigger) configDelegate).onAbExpUpdate(null, null, "other");
        }
    }

    @Override
    public void refresh() {
        ConfigDelegate configDelegate = this.configProvider;
        // Asks a ContextTrigger delegate to re-query its configs, labelled 'checkTimerQuery';
        // other delegates are left alone.
        if (configDelegate instanceof ContextTrigger) {
            ((ContextTrigger) configDelegate).onConfigChanged("checkTimerQuery");
        }
    }

    /**
     * Returns true only when the caller must send the report itself. A track config counts when
     * its key equals key and either trackType is 1 for automatic reads or manualTrack is 1 for
     * manual reads. For the first counted config whose shouldTrack is true, it returns true with
     * the random-report switch off. With the switch on, reportWithStrategy sends or schedules the
     * report, and false is returned so it is not sent twice. No track configs, or none due, also
     * give false.
     */
    public boolean tryReportTag(String key, String tag, boolean isManual) {
        List<AbExpTrackConfigModel> trackConfigs = this.configProvider.context().getExpPairs().getTrackConfigs();
        if (trackConfigs == null) {
            return false;
        }
        for (AbExpTrackConfigModel abExpTrackConfigModel : trackConfigs) {
            if (abExpTrackConfigModel != null && TextUtils.equals(key, abExpTrackConfigModel.getKey()) && ((isManual || abExpTrackConfigModel.getTrackType() == 1) && (!isManual || abExpTrackConfigModel.getManualTrack() == 1))) {
                if (shouldTrack(key, abExpTrackConfigModel)) {
                    if (!RemoteConfigSwitches.isTriggerRandomReport()) {
                        return true;
                    }
                    Logger.i("RemoteConfig.RemoteConfigInternal", "abExpTrackConfigModel is: " + abExpTrackConfigModel.toString());
                    reportWithStrategy(key, tag, isManual, abExpTrackConfigModel.getReportStrategy());
                    Logger.i("RemoteConfig.RemoteConfigInternal", "finish report tag");
                    return false;
                }
            }
        }
        return false;
    }

    private boolean isMapEmpty(@Nullable Map<String, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Same pattern as getBooleanSync, but the ListenerManager registers a TripleListener.
     */
    @Override
    public boolean getBooleanDeferred(String key, boolean defaultValue, TripleListener tripleListener) {
        if (!RemoteConfig.initialized) {
            RemoteConfig.pendingErrorKeys.add(key);
        }
        return this.delegate.registerListener(key, defaultValue, tripleListener);
    }

    /**
     * Skipped when the random-report switch is on, because reportWithStrategy writes the time when
     * the report actually goes out, which may be minutes later.
     */
    private void saveReportTime(boolean triggerRandomReport, String key, long time) {
        if (triggerRandomReport) {
            return;
        }
        this.reportTimeStore.get().putLong(key, time);
    }

    @Override
    public boolean isAvailable() {
        return this.configProvider.context().getAbPolicy().isAvailable();
    }

    @Override
    public void setOptions(@NonNull RemoteConfig.Options2 options) {
        // A null options object is ignored, keeping the previous configuration.
        if (options == null) {
            Logger.w("RemoteConfig.RemoteConfigInternal", "configuration not allow null");
        } else {
            this.configuration = options;
        }
    }

    @Override
    public void start() {
        ConfigDelegate configDelegate = this.configProvider;
        // Only a MainTrigger delegate has experiment updates disabled on start.
        if (configDelegate instanceof MainTrigger) {
            configDelegate.disableAbExpUpdate();
        }
    }

    @Override
    public void flush() {
        this.configProvider.refreshAll();
    }

    @Override
    public void stop() {
        resetTimerQuery();
    }

    /**
     * Builds the comma-joined tags for keys, in list order. A key's cached entry from getRawString
     * wins: it adds its value when its flag is false and the value is non-empty, and a flagged
     * entry (written when the key had no pair) adds nothing. The manager's item tag is used only
     * when no cached entry exists. Example: cached values "11" and "12" give "11,12"; the result
     * is null when nothing was appended.
     */
    public String joinExpTags(List<String> keys) {
        StringBuilder sb = new StringBuilder();
        if (keys != null && keys.size() > 0) {
            for (String key : keys) {
                ABExpCache.CacheEntry entry = this.configProvider.context().getAbExpConfig().getEntry(key);
                Supplier<ABExpPairs.ABExpEntry> entrySupplier = this.configProvider.context().getAbExpManager().getAbValue(key);
                ABExpPairs.ABExpItem abExpItem = (entrySupplier == null || entrySupplier.get() == null) ? null : entrySupplier.get().item;
                if (entry != null && !entry.flag && !TextUtils.isEmpty(entry.value)) {
                    sb.append(entry.value);
                    sb.append(",");
                } else if (entry == null && abExpItem != null && !TextUtils.isEmpty(abExpItem.tag)) {
                    sb.append(abExpItem.tag);
                    sb.append(",");
                }
            }
        }
        // Drops the trailing comma left by the loop.
        if (sb.length() > 0) {
            return sb.toString().substring(0, sb.length() - 1);
        }
        return null;
    }

    @Override
    public boolean isInitialized() {
        ConfigDelegate configDelegate = this.configProvider;
        // Ready only when the delegate is a MainTrigger whose update manager reports ready.
        return (configDelegate instanceof MainTrigger) && ((MainTrigger) configDelegate).isUpdateManagerReady();
    }

    /**
     * A non-empty debugger value is returned before the key is recorded or the read is timed.
     */
    @Override
    public String getString(String key, @Nullable String defaultValue) {
        if (!RemoteConfig.initialized) {
            RemoteConfig.pendingErrorKeys.add(key);
        }
        ConfigDebugger configDebugger = this.stringDebugger;
        if (configDebugger != null && configDebugger.isEnabled("")) {
            String configValue = this.stringDebugger.getConfigValue(key);
            if (!TextUtils.isEmpty(configValue)) {
                Logger.infoFormat("RemoteConfig.RemoteConfigInternal", "ConfigDebugger Intercept key %s with value: %s", key, configValue);
                return configValue;
            }
        }
        Map<String, String> map = this.stringKeyRecord;
        if (map != null && isCompleted()) {
            map.put(key, "");
        }
        // These start times feed CoreCostMonitor, which reports the cost of the first config read.
        long startRealtime = SystemClock.elapsedRealtime();
        long startThreadTime = SystemClock.currentThreadTimeMillis();
        String stringValue = ConfigFacade.getInstance().getStringValue(key, defaultValue);
        CoreCostMonitor.getInstance().reportFirstConfig(startRealtime, startThreadTime, key);
        return stringValue;
    }

    /**
     * Signals a ContextTrigger delegate that preloading is done; stop goes through here.
     */
    public void resetTimerQuery() {
        ConfigDelegate configDelegate = this.configProvider;
        if (configDelegate instanceof ContextTrigger) {
            ((ContextTrigger) configDelegate).onPreloadDone();
        }
    }

    /**
     * Collects the experiment keys whose track config links them to this report and returns their
     * tags via joinExpTags. The list used is the cmt list for non-PMM reports, the PMM error list
     * for CUSTOM_ERROR_REPORT, and the PMM list otherwise; only entries with the same groupId
     * count. An entry with no key-value filters selects its config unconditionally, while an entry
     * with filters selects nothing when all four dimension maps are empty. Returns null when there
     * are no track configs and an empty string when an exception is thrown.
     */
    @Override
    @Nullable
    public String buildPmmReport(boolean isPmm, @Nullable PMMReportType type, long groupId, @Nullable Map<String, String> stringMap, @Nullable Map<String, String> errorMap, @Nullable Map<String, List<Long>> longListMap, @Nullable Map<String, List<Float>> floatListMap) {
        List<AbExpTrackConfigModel.KeyValue> tags;
        Map<String, List<String>> keyValues;
        try {
            List<String> expKeys = new ArrayList<>();
            List<AbExpTrackConfigModel> trackConfigs = this.configProvider.context().getExpPairs().getTrackConfigs();
            if (trackConfigs != null && !trackConfigs.isEmpty()) {
                Iterator<AbExpTrackConfigModel> it = trackConfigs.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    AbExpTrackConfigModel next = it.next();
                    if (next == null) {
                        Logger.w("RemoteConfig.RemoteConfigInternal", "getExpTagForReport abExpTrackConfigModel is null");
                    } else {
                        if (!isPmm) {
                            tags = next.getCmtList();
                        } else if (PMMReportType.CUSTOM_ERROR_REPORT.equals(type)) {
                            tags = next.getPmmErrorList();
                        } else {
                            tags = next.getPmmList();
                        }
                        if (tags != null && !tags.isEmpty()) {
                            for (AbExpTrackConfigModel.KeyValue keyValue : tags) {
                                if (keyValue == null || keyValue.getGroupId() != groupId) {
                                    continue;
                                }
                                keyValues = keyValue.getKeyValues();
                                if (isMapEmpty(keyValues)) {
                                    expKeys.add(next.getKey());
                                    continue;
                                }
                                if (isMapEmpty(stringMap) && isMapEmpty(errorMap) && isMapEmpty(longListMap) && isMapEmpty(floatListMap)) {
                                    continue;
                                }
                                // every non-empty filter must match one of the given dimension maps
                                Set<Map.Entry<String, List<String>>> entries = keyValues.entrySet();
                                // A filter with a null or empty value list counts as matched,
                                // while one whose values appear in none of the four maps stops the
                                // loop early, leaving matched below size. Example: filters {a:
                                // [x], b: []} with stringMap {a: x} give matched 2 of 2.
                                int size = entries.size();
                                Iterator<Map.Entry<String, List<String>>> filterIterator = entries.iterator();
                                int matched = 0;
                                while (filterIterator.hasNext()) {
                                    Map.Entry<String, List<String>> filter = filterIterator.next();
                                    String key = filter.getKey();
                                    List<String> value = filter.getValue();
                                    if (value != null && !value.isEmpty() && !isMatchKey(stringMap, key, value) && !isMatchKey(errorMap, key, value) && !isMatchKey(longListMap, key, value) && !isMatchKey(floatListMap, key, value)) {
                                        break;
                                    }
                                    matched++;
                                }
                                if (matched == size) {
                                    expKeys.add(next.getKey());
                                }
                            }
                        }
                    }
                }
                String joinedTags = joinExpTags(expKeys);
                Logger.i("RemoteConfig.RemoteConfigInternal", "getExpTagForReport  tags: " + joinedTags + " groupId: " + groupId);
                return joinedTags;
            }
            Logger.w("RemoteConfig.RemoteConfigInternal", "getExpTagForReport relatedFlag abExpTrackConfigModels is empty");
            return null;
        } catch (Exception e) {
            Logger.e("RemoteConfig.RemoteConfigInternal", "getExpTagForReport exception", e);
            return "";
        }
    }

    /**
     * Returns the experiment value for key, or defaultValue when the key is empty, has no pair, or
     * fails getRealValue. Auto reporting is queued whenever shouldTriggerAutoTrack allows, even
     * when the value itself falls back to the default.
     */
    @Override
    public String getRawString(String key, String defaultValue) {
        if (!RemoteConfig.initialized) {
            RemoteConfig.pendingErrorKeys.add(key);
        }
        if (TextUtils.isEmpty(key)) {
            Logger.w("RemoteConfig.RemoteConfigInternal", "getExpValue is empty");
            return defaultValue;
        }
        MonikaDebugger monikaDebugger = this.expDebugger;
        if (monikaDebugger != null && monikaDebugger.isEnabled(key)) {
            String expValue = this.expDebugger.getExpValue(key);
            if (!TextUtils.isEmpty(expValue)) {
                Logger.infoFormat("RemoteConfig.RemoteConfigInternal", "MonikaDebugger Intercept key %s with value: %s", key, expValue);
                return expValue;
            }
        }
        Map<String, String> map = this.expKeyRecord;
        if (map != null && isCompleted()) {
            map.put(key, "");
        }
        ABExpPairs.ABExpItem expPair = this.configProvider.context().getExpPair(key);
        if (expPair == null) {
            // The empty flagged entry tells joinExpTags to add nothing for this key rather than
            // fall back to the manager's tag.
            this.configProvider.context().getAbExpConfig().putEntry(new ABExpCache.CacheEntry(key, "", Boolean.TRUE));
            RemoteConfigReporter.getDebugInstance().reportGetValue(key, defaultValue, true, false);
            return defaultValue;
        }
        // Cached before targeting is checked, so joinExpTags still reports the tag even when
        // getRealValue rejects the item.
        this.configProvider.context().getAbExpConfig().putEntry(new ABExpCache.CacheEntry(key, expPair.tag, Boolean.FALSE));
        String realValue = getRealValue(expPair);
        String tag = expPair.tag;
        if (shouldTriggerAutoTrack(key, expPair, tag)) {
            autoTriggerReport(key, expPair, tag);
        }
        if (realValue == null) {
            RemoteConfigReporter.getDebugInstance().reportGetValue(key, defaultValue, true, false);
            return defaultValue;
        }
        RemoteConfigReporter.getDebugInstance().reportGetValue(key, realValue, false, false);
        return realValue;
    }

    /**
     * Reads a boolean from the experiment value when the 'ab_get_gray_value' switch is on; that
     * switch is itself read via getBooleanFast with default true. An empty or null raw value falls
     * back to getBooleanFast. 'true' or 'false' in any case is parsed, and any other text returns
     * defaultValue without consulting the flag. Example: "TRUE" gives true, "1" gives
     * defaultValue.
     */
    @Override
    public boolean getBooleanDefault(String key, boolean defaultValue) {
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (!getBooleanFast("ab_get_gray_value", true)) {
            return getBooleanFast(key, defaultValue);
        }
        String rawString = getRawString(key, null);
        if (TextUtils.isEmpty(rawString)) {
            return getBooleanFast(key, defaultValue);
        }
        if (rawString.equalsIgnoreCase(String.valueOf(Boolean.TRUE)) || rawString.equalsIgnoreCase(String.valueOf(Boolean.FALSE))) {
            return Boolean.parseBoolean(rawString);
        }
        return defaultValue;
    }

    /**
     * Returns the flag from the context's supplier. A missing supplier gives defaultValue without
     * a debug report, and a supplier yielding null gives defaultValue reported as a default.
     */
    @Override
    public boolean getBooleanFast(String key, boolean defaultValue) {
        boolean result;
        if (!RemoteConfig.initialized) {
            RemoteConfig.pendingErrorKeys.add(key);
        }
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        AbDebugger abDebugger = this.boolDebugger;
        if (abDebugger != null && abDebugger.isEnabled(key)) {
            Boolean abValue = this.boolDebugger.getAbValue(key);
            if (abValue != null) {
                Logger.infoFormat("RemoteConfig.RemoteConfigInternal", "AbDebugger Intercept key %s with value: %s", key, abValue);
                return abValue.booleanValue();
            }
        }
        Map<String, String> map = this.boolKeyRecord;
        if (map != null && isCompleted()) {
            map.put(key, "");
        }
        long startTime = System.currentTimeMillis();
        long startThreadTime = SystemClock.currentThreadTimeMillis();
        Supplier<Boolean> flagSupplier = this.configProvider.context().getFlagSupplier(key);
        if (flagSupplier != null) {
            Boolean bool = flagSupplier.get();
            if (bool != null) {
                result = bool.booleanValue();
                RemoteConfigReporter.getGrayInstance().reportGetValue(key, String.valueOf(result), false, false);
            } else {
                result = defaultValue;
                RemoteConfigReporter.getGrayInstance().reportGetValue(key, String.valueOf(result), true, false);
            }
        } else {
            result = defaultValue;
        }
        // Cost sampling: while the context is updating, every read is recorded with index -2.
        // Otherwise the first five reads get indexes 1 to 5; when the counter reaches 5 it is
        // bumped to 6 and the pending records are flushed once, after which only the updating-time
        // records continue. The lock keeps the check and the increment together across threads.
        if (ConfigUtils.isLocalSwitchOn()) {
            synchronized (this.sampleCounter) {
                if (((ContextTrigger) this.configProvider.context()).isUpdating()) {
                    ReportUtils.addCostTimeRecord("ab-interface-contain-preset", key, System.currentTimeMillis() - startTime, -2, SystemClock.currentThreadTimeMillis() - startThreadTime);
                } else if (this.sampleCounter.get() < 5) {
                    ReportUtils.addCostTimeRecord("ab-interface", key, System.currentTimeMillis() - startTime, this.sampleCounter.incrementAndGet(), SystemClock.currentThreadTimeMillis() - startThreadTime);
                }
                if (this.sampleCounter.get() == 5) {
                    this.sampleCounter.incrementAndGet();
                    ReportUtils.reportPendingCostTimes();
                }
            }
        }
        return result;
    }

    @Override
    public NamedListener getGatewayHeader() {
        return this.monicaListener;
    }

    @Override
    public NamedValueListener getGatewayConfig() {
        // The header value listener comes from the delegate, unlike getGatewayHeader's own
        // listener.
        return this.configProvider.header();
    }

    @Override
    public long getLastUpdateTime() {
        return ABWorker.getLastUpdateTime();
    }

    @Override
    public long getCacheTime() {
        // Reads the stored 'key_monica_version' long from the track store, 0 when absent.
        return this.configProvider.context().getTrackStore().getLong("key_monica_version", 0L);
    }

    @Override
    public String getVersion() {
        return ConfigFacade.getInstance().getVersionKey();
    }

    @Override
    public void setUid(@Nullable String uid) {
        // Any user id change, including null, is passed to the delegate as a login state change.
        this.configProvider.onLoggingStateChanged(uid);
    }

    @Override
    public String getUid() {
        // The reported uid comes from ConfigFacade's token, not from the value passed to setUid.
        return ConfigFacade.getInstance().getToken();
    }

    @Override
    public RemoteConfig.Options2 getOptions() {
        return this.configuration;
    }
}
