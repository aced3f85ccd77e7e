/*
 * Keeps a background check that refreshes remote config at random intervals while the app is in
 * the foreground. initAsync waits 10 seconds plus a random delay of up to five minutes before
 * calling init. init reads the openTimeCheck switch, stores a persisted flag, builds the check
 * task on a background handler and posts it through startTimeTask. Each run refreshes config,
 * reports an event and reposts itself through restart, while tryStartTask lets callers post it
 * again. All state is static and shared across threads, so the synchronized startTimeTask is where
 * posting happens.
 */
package remoteconfig;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import log.Logger;
import remoteconfig2.ConfigUtils;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class ConfigTimeTask {
    private static final String TAG = "RemoteConfig.TimeTask";
    private static final String TYPE_CONFIG_CHECK_UPDATE = "config_check_update";
    private static final String GATEWAY_UPDATE_TIME_CHECK = "config.gateway_update_time_check";
    private static final String UPDATE_TASK_DEFAULT_CONFIG =
            "{\"gatewayUpdateCheckInterval\":300000,\"localTaskCheckInterval\":5000,\"openTimeCheck\":true}";
    private static final String KEY_TIME_TASK_HAS_INIT = "time_task_has_init";
    private static final long DELAY_TIME = 10000L;

    /**
     * Zero means not yet read; once getUpdateTaskInterval stores a nonzero value it is never read
     * from config again.
     */
    private static int localTaskCheckInterval = 0;

    /**
     * Time tryStartTask last started the task; the write is taken under lock.
     */
    private static long lastCheckTime = 0;
    private static long randomStartDelay = 0;
    /**
     * Config string that openTimeCheck was last parsed from, used as a cache key.
     */
    private static String lastConfigJson;
    private static String gatewayConfigJson;

    /**
     * Becomes true only after init has built checkTask and posted it, so tryStartTask does nothing
     * before then.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static boolean isActivityDuration = false;
    private static long gatewayUpdateInterval;
    private static Runnable checkTask;
    private static boolean openTimeCheck;

    @SuppressLint("HandlerLeak")
    private static HandlerWrapper handler;

    private static Object lock = new Object();

    /**
     * A missing key or malformed JSON both yield 5000 ms.
     */
    private static int getUpdateTaskInterval() {
        if (localTaskCheckInterval == 0) {
            String configJson = RemoteConfig.getInstance().getString(GATEWAY_UPDATE_TIME_CHECK, UPDATE_TASK_DEFAULT_CONFIG);
            try {
                JSONObject jsonObject = new JSONObject(configJson);
                localTaskCheckInterval = jsonObject.optInt("localTaskCheckInterval", 5000);
            } catch (JSONException e) {
                Logger.e(TAG, "getUpdateTaskInterval exception", e);
                localTaskCheckInterval = 5000;
            }
        }
        return localTaskCheckInterval;
    }

    private void init() {
        try {
            if (!isOpenTimeCheck()) {
                Logger.log(TAG, "init switch not open");
                // Persisting false keeps tryStartTask from starting the task while the switch is
                // off.
                ConfigInitializer.getDelegateSupplier().putBoolean(KEY_TIME_TASK_HAS_INIT, false);
                return;
            } else {
                // The stored flag defaults to true, so it is written only when an earlier run
                // stored false.
                if (!ConfigInitializer.getDelegateSupplier().getBoolean(KEY_TIME_TASK_HAS_INIT, true)) {
                    ConfigInitializer.getDelegateSupplier().putBoolean(KEY_TIME_TASK_HAS_INIT, true);
                }
            }
            handler = ThreadPool.getInstance().getBizHandler(ThreadBiz.BS);
            checkTask = new Runnable() {
                @Override
                public void run() {
                    // If the app is in the background, the task neither refreshes nor reposts, so
                    // the chain stops until tryStartTask starts it again.
                    if (!isActivityDuration
                            && Foundation.instance().appTools().isForeground()) {
                        Logger.i(TAG, "init start check");
                        RemoteConfig.getInstance().refresh();
                        Map<String, String> params = new HashMap<>();
                        params.put("type", TYPE_CONFIG_CHECK_UPDATE);

                        Map<String, String> caseValueMap = new HashMap<>();
                        caseValueMap.put("type", "queryCvvRequest");
                        RemoteConfig.getProvider().reportEvents(10880L, caseValueMap, params, null);

                        // Reposts the task with a fresh random delay.
                        restart();
                    } else if (isActivityDuration) {
                        Logger.i(TAG, "remove task");
                        removeTask();
                    }
                }
            };
            startTimeTask();
            // Any exception above skips this line, so initialized stays false.
            initialized.compareAndSet(false, true);
        } catch (Exception e) {
            Logger.e(TAG, "init exception", e);
        }
    }

    /**
     * On a JSON error the cache key is left unchanged, so the next call parses the config again.
     */
    public static boolean isOpenTimeCheck() {
        String configJson = RemoteConfig.getInstance().getString(GATEWAY_UPDATE_TIME_CHECK, UPDATE_TASK_DEFAULT_CONFIG);
        // Reuse the cached result while the config is unchanged
        if (lastConfigJson != null && lastConfigJson.equals(configJson)) {
            return openTimeCheck;
        }
        try {
            JSONObject jsonObject = new JSONObject(configJson);
            openTimeCheck = jsonObject.optBoolean("openTimeCheck", false);
            Logger.i(TAG, "isOpenTimeCheck openTimeCheck: " + openTimeCheck);
            if (!openTimeCheck) {
                ConfigInitializer.getDelegateSupplier().putBoolean(KEY_TIME_TASK_HAS_INIT, false);
            }
            lastConfigJson = configJson;
            return openTimeCheck;
        } catch (JSONException e) {
            Logger.e(TAG, "isOpenTimeCheck exception", e);
            return false;
        }
    }

    public static void tryStartTask() {
        long currentTimeMillis = System.currentTimeMillis();
        // All five conditions must hold: not in activity duration, persisted flag set, init
        // finished, more than the local interval since the last start, and the local switch on.
        if (!isActivityDuration
                && ConfigInitializer.getDelegateSupplier().getBoolean(KEY_TIME_TASK_HAS_INIT, true)
                && initialized.get()
                && (currentTimeMillis - lastCheckTime) > getUpdateTaskInterval()
                && ConfigUtils.isLocalSwitchOn()) {
            synchronized (lock) {
                lastCheckTime = currentTimeMillis;
            }
            startTimeTask();
        }
    }

    /**
     * Synchronized on the class, so calls from tryStartTask and the task itself do not interleave.
     */
    private static synchronized void startTimeTask() {
        long millisecond = System.currentTimeMillis();
        if (isHandlerNull()) {
            Logger.log(TAG, "startTime mHandler is null");
            return;
        }

        // The pending run is removed before any early return, so at most one run is queued after
        // each call.
        removeTask();
        if (isActivityDuration) {
            Logger.log(TAG, "startTime sIsActivityDuration is on");
            return;
        }
        try {
            if (!isOpenTimeCheck()) {
                Logger.log(TAG, "startTime isOpenTimeCheck is closed");
                return;
            }
            String configJson = RemoteConfig.getInstance().getString(GATEWAY_UPDATE_TIME_CHECK, UPDATE_TASK_DEFAULT_CONFIG);
            // gatewayConfigJson holds the config the gateway interval was last parsed from.
            if (gatewayUpdateInterval == 0 || !configJson.equals(gatewayConfigJson)) {
                JSONObject jsonObject = new JSONObject(configJson);
                gatewayUpdateInterval = jsonObject.optInt("gatewayUpdateCheckInterval", 300000);
                gatewayConfigJson = configJson;
            }
            int updateTaskInterval = getUpdateTaskInterval();
            // Random delay between the local check interval and the gateway interval
            double random = Math.random();
            // Gives a delay from the local interval up to the gateway interval; with 300000, 5000
            // and random 0.5 the delay is 0.5 × 295000 + 5000 = 152500 ms.
            long randomTime = (long) (random * (gatewayUpdateInterval - updateTaskInterval) + updateTaskInterval);
            postDelayedTask(randomTime);

            Logger.i(TAG, "startTime delayTime: " + gatewayUpdateInterval + " random time: " + randomTime +
                    " cost time: " + (System.currentTimeMillis() - millisecond));
        } catch (Exception e) {
            Logger.e(TAG, "getUpdateTaskInterval exception", e);
        }
    }

    public void initAsync() {
        // Math.random() × 300000 gives 0 to just under 300000 ms, so the first init runs between
        // 10 and about 310 seconds after this call.
        randomStartDelay = Double.valueOf(Math.random() * 5 * 60 * 1000).longValue();
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#initConfigAsync",
                new Runnable() {
                    @Override
                    public void run() {
                        init();
                    }
                }, DELAY_TIME + randomStartDelay, TimeUnit.MILLISECONDS);
        Logger.i(TAG, "initAsync startRandomTime : " + randomStartDelay);
    }

    /**
     * Package-private entry point that checkTask uses to reschedule itself.
     */
    static void restart() {
        startTimeTask();
    }

    private static boolean isHandlerNull() {
        return handler == null;
    }

    /**
     * handler must be non-null; only startTimeTask checks this before calling.
     */
    private static void postDelayedTask(long delay) {
        handler.postDelayed("RemoteConfig#postDelay", checkTask, delay);
    }

    private static void removeTask() {
        handler.removeCallback(checkTask);
    }
}
