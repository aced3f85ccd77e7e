/*
 * Lazily builds one shared config center from a pluggable ConfigSource, and hands out a non-cached
 * NoopConfigCenter while the provider is still the DefaultRemoteConfig placeholder. Building a
 * real instance times the store opening and the initialization. It also schedules a delayed pass
 * that sets the initialized flag and reports any keys that were read before that point. Static
 * boolean helpers register their listeners through ListenerManager. Each instance can produce an
 * OkHttp interceptor that adds a gateway header to filtered requests and passes response headers
 * back to the gateway listeners. Options2 carries a default timeout and a headers supplier.
 */
package xmg.mobilebase.arch.config;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback4.AbChangeListener;
import app.callback4.ExpAbChangeListener;
import app.callback4.NamedListener;
import app.callback4.NamedValueListener;
import app.callback4.PairCallback;
import app.callback4.PairListener;
import app.callback4.TripleListener;
import app.config5.ConfigErrorReporter;
import app.config5.ConfigSource;
import app.config5.DefaultRemoteConfig;
import app.config5.KeyValueStore;
import log.Logger;

import remoteconfig.ProcessUtils;
import remoteconfig.ReportUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.ListenerManager;
import xmg.mobilebase.arch.config.internal.NoopConfigCenter;
import xmg.mobilebase.arch.config.internal.PerformanceTracker;
import xmg.mobilebase.arch.foundation.Environment;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Objects;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public abstract class RemoteConfig {
    /**
     * In this class it is set to true only inside flushPendingKeys, which runs about 5 seconds
     * after a real instance is created.
     */
    public static volatile boolean initialized = false;
    /**
     * The constant INSTANCE.
     */
    private static volatile RemoteConfig instance;

    /**
     * Keys read before initialization, reported by flushPendingKeys; it is a synchronized list, so
     * the loop there must hold its lock while iterating.
     */
    protected static final List<String> pendingErrorKeys = Collections.synchronizedList(new ArrayList<>());

    /**
     * Starts as a DefaultRemoteConfig from the static block; createInstance treats that type as
     * having no provider and returns a no-op center until setProvider installs another source.
     */
    private static ConfigSource rcProvider;

    /**
     * Integer-keyed flags consulted by isEnabled; an absent key reads as false.
     */
    private static final Map<Integer, Boolean> boolCache = new ConcurrentHashMap<>();

    private static boolean firstLoad = false;
    /**
     * These flags back isReady, isCompleted and isDowngraded and start out false.
     */
    private static boolean ready = false;
    private static boolean completed = false;
    private static boolean downgraded = false;

    static {
        // Placeholder provider: setProvider must replace it before getInstance can build a real
        // instance.
        rcProvider = new DefaultRemoteConfig();
    }

    /**
     * Instantiates a new Remote config.
     */
    public RemoteConfig() {
    }

    // Marks the config as initialized and reports keys that were read before that.
    private static void flushPendingKeys() {
        // Logs the flag's value before it is overwritten below.
        Logger.logValue("RemoteConfig" ,"isGetConfigValid: " , RemoteConfig.initialized);

        // Flipped before the reports are sent, so the flag is already true while pending keys are
        // being reported.
        RemoteConfig.initialized = true;
        // Iterating a Collections.synchronizedList requires holding its monitor; without it, a
        // concurrent add could throw ConcurrentModificationException.
        synchronized (pendingErrorKeys) {
            for (String errorKey : pendingErrorKeys) {
                // A fresh extras map per key, so each report carries one error_key; for example,
                // keys [a, b] produce two ColdStartError reports.
                Map<String, String> extraMap = new HashMap<>();
                extraMap.put("error_key", errorKey);

                ConfigErrorReporter.reportWithExtras(ErrorCode.ColdStartError.code,
                    "use ab-config when not init", extraMap);
            }
        }
        // Logs the process name together with the whole key list once the reports have been sent.
        Logger.i("RemoteConfig",
            String.format("process: %s; keys: %s", ProcessUtils.getProcessName(), pendingErrorKeys));
    }


    /**
     * Builds a real config center from rcProvider, timing two phases separately: opening the
     * cached store and running ConfigInitializer.initialize.
     */
    private static RemoteConfig createInstance() {
        final long start = System.currentTimeMillis();

        // This early return also skips the cost reports and the delayed flush, so initialized
        // stays false while only no-op centers exist.
        if (rcProvider instanceof DefaultRemoteConfig) {
            Logger.warn("RemoteConfig", "rcProvider is null");
            return new NoopConfigCenter();
        }

        // init RemoteConfig
        final Supplier<KeyValueStore> store = rcProvider.getCachedStore("mango-config", true);
        final long storeEnd = System.currentTimeMillis();

        final RemoteConfig instanceTemp = ConfigInitializer.initialize(store);
        final long initEnd = System.currentTimeMillis();

        // Example: start=1000, storeEnd=1100 and initEnd=1250 report create_mmkv=100 ms and
        // onInit-cost=150 ms.
        ReportUtils.reportCostTime("create_mmkv", storeEnd - start);
        ReportUtils.reportCostTime("onInit-cost", initEnd - storeEnd);
        // Runs flushPendingKeys once, 5000 ms later, on the BS thread pool, so initialized stays
        // false for roughly five seconds after creation.
        ThreadPool.getInstance().scheduleDelayed(ThreadBiz.BS, "RemoteConfig#onCreate", () -> flushPendingKeys(), 5000L);

        return instanceTemp;
    }

    /**
     * Returns true only when the key is present and mapped to true; a missing key or a false value
     * yields false.
     */
    public static boolean isEnabled(int key) {
        synchronized (boolCache) {
            Boolean cache = boolCache.get(key);

            // Returns 'true' if the cache is not null and the value is true;
            // returns 'false' in other cases.
            return cache != null && cache;
        }
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static RemoteConfig getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // object, and the second check stops two threads from each creating one.
        if (instance == null) {
            synchronized (RemoteConfig.class) {
                if (instance == null) {
                    // Thread CPU time and wall-clock elapsed time are captured together so the
                    // report can show both the CPU cost and the real cost of creation.
                    long startTime = SystemClock.currentThreadTimeMillis();
                    long abStartTime = SystemClock.elapsedRealtime();
                    RemoteConfig instanceTemp = createInstance();

                    // The no-op result is returned but not cached, so later calls retry
                    // createInstance and can still get a real instance once a provider is set.
                    if (instanceTemp instanceof NoopConfigCenter) {
                        Logger.i("RemoteConfig", "rcProvider is dummy, instanceTemp: " + instanceTemp);
                        return instanceTemp;
                    } else {
                        instance = instanceTemp;
                        Logger.i("RemoteConfig", "INSTANCE: " + instance);

                        // Example: abStartTime=5000 and a finish at 5300 report 300 ms of wall
                        // time, alongside the CPU milliseconds used by this thread.
                        if (abStartTime > 0) {
                            ReportUtils.reportCostTimeWithCpu("ab-init", (SystemClock.elapsedRealtime() - abStartTime),
                                    (SystemClock.currentThreadTimeMillis() - startTime));
                        }

                        PerformanceTracker.record("remote_config_instance", abStartTime);
                    }
                }
            }
        }

        return instance;
    }

    /**
     * These static helpers pass straight to ListenerManager without calling getInstance here, and
     * they return whatever value the manager gives.
     */
    public static boolean getBoolean(@Nullable final String key, boolean defaultValue,
                                     AbChangeListener callback) {
        return ListenerManager.getInstance().registerAbChangeListener(key, defaultValue, callback);
    }

    public static void listenBoolean(final String key, boolean defaultValue, ExpAbChangeListener listener) {
        ListenerManager.getInstance().registerExpKeyChangeListener(key, defaultValue, listener);
    }

    public static boolean getBooleanWithCallback(@Nullable final String key, boolean defaultValue, TripleListener listener) {
        return ListenerManager.getInstance().registerListener(key, defaultValue, listener);
    }

    /**
     * Same as listenBoolean with a default value of false.
     */
    public static void listenKey(String key, ExpAbChangeListener listener) {
        ListenerManager.getInstance().registerExpKeyChangeListener(key, false, listener);
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isDowngraded() {
        return downgraded;
    }

    /**
     * 直接拿到provider，不会触发initialized
     */
    @NonNull
    public static ConfigSource getProvider() {
        return rcProvider;
    }

    /**
     * Sets provider.
     *
     * @param provider the provider
     */
    public static void setProvider(@NonNull ConfigSource provider) {
        // Affects only instances created afterwards; an instance that is already cached is kept as
        // it is.
        rcProvider = provider;
    }

    /**
     * Is available boolean.
     *
     * @return the boolean
     */
    public abstract boolean isAvailable();

    /**
     * Gets gateway header.
     *
     * @return the gateway header
     */
    public abstract NamedListener getGatewayHeader();

    /**
     * Gets gateway config.
     *
     * @return the gateway config
     */
    public abstract NamedValueListener getGatewayConfig();

    /**
     * Is initialized boolean.
     *
     * @return the boolean
     */
    public abstract boolean isInitialized();

    /**
     * 一键创建network拦截器
     *
     * @return 网络拦截器
     */
    public final Interceptor createInterceptor() {
        // PASS_THROUGH matches every request, so this interceptor acts on all calls.
        return createInterceptorWith(GatewayFilter.PASS_THROUGH);
    }

    /**
     * 一键创建network拦截器，并传入拦截条件以过滤网络请求
     *
     * @param criteria 提供拦截条件
     * @return 一个网络拦截器，当该网络请求将被通过拦截条件时，该拦截器将根据下发配置完成网关的设置
     */
    public final Interceptor createInterceptorWith(@NonNull final GatewayFilter criteria) {
        // The argument order matters: getGatewayConfig becomes the request-header source (and its
        // listener), and getGatewayHeader becomes the optional response-only listener. Both are
        // fetched once, when the interceptor is created.
        return new GatewayInterceptor(
                Objects.requireNonNull(criteria),
                getGatewayConfig(),
                getGatewayHeader());
    }

    /**
     * 设置uid
     *
     * @param uid the uid
     */
    public abstract void setUid(@Nullable final String uid);

    /**
     * Get boolean sync boolean.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @param listener     the listener
     * @return the boolean
     */
    public abstract boolean getBooleanSync(@Nullable final String key, boolean defaultValue, AbChangeListener listener);

    /**
     * Register observer.
     *
     * @param observer the observer
     */
    public abstract void registerObserver(PairListener observer);

    /**
     * Add data listener.
     *
     * @param listener the listener
     */
    public abstract void addDataListener(PairCallback listener);

    /**
     * Add global listener.
     *
     * @param listener the listener
     */
    public abstract void addGlobalListener(GlobalListener listener);

    /**
     * Gets boolean deferred.
     *
     * @param key      the key
     * @param callback the callback
     * @return the boolean deferred
     */
    public abstract boolean getBooleanDeferred(@Nullable final String key, boolean defaultValue, TripleListener callback);

    /**
     * Remove global listener.
     *
     * @param listener the listener
     */
    public abstract void removeGlobalListener(GlobalListener listener);

    /**
     * Clear cache.
     */
    public abstract void clearCache();

    /**
     * Refresh.
     */
    public abstract void refresh();

    /**
     * Flush.
     */
    public abstract void flush();

    /**
     * Set options.
     *
     * @param options the options
     */
    public abstract void setOptions(final Options2 options);

    /**
     * Start.
     */
    public abstract void start();

    /**
     * Stop.
     */
    public abstract void stop();

    /**
     * Reads a static flag, so every instance reports the same value.
     */
    public boolean isCompleted() {
        return completed;
    }

    /**
     * Gets string.
     *
     * @param key          the key
     * @param defaultValue the default value
     * @return the string
     */
    public abstract String getString(String key, @Nullable String defaultValue);

    /**
     * Gets last update time.
     */
    public abstract long getLastUpdateTime();

    /**
     * Gets version.
     *
     * @return the version
     */
    public abstract String getVersion();

    /**
     * Get uid.
     *
     * @return the uid
     */
    public abstract String getUid();

    /**
     * Get options.
     *
     * @return the options
     */
    public abstract Options2 getOptions();

    /**
     * Build pmm log.
     *
     * @param isPmm     whether the report is a PMM one
     * @param tags      the tags
     * @param extras    the extras
     * @return the pmm log
     */
    @Nullable
    public abstract String buildPmmReport(final boolean isPmm, @Nullable final PMMReportType type,
                                          final long groupId,
                                          @Nullable final Map<String, String> tags,
                                          @Nullable final Map<String, String> extras,
                                          @Nullable final Map<String, List<Long>> nums,
                                          @Nullable final Map<String, List<Float>> flts);

    public abstract String getRawString(String key, String defaultValue);

    public abstract boolean getBooleanDefault(String key, boolean defaultValue);


    public abstract boolean getBooleanFast(String key, boolean defaultValue);


    public abstract long getCacheTime();

    /**
     * Per-request predicate; requests that don't match pass through the interceptor with no header
     * added and no callbacks.
     */
    public interface GatewayFilter {
        /**
         * 拦截条件，如果应该拦截则返回`true`
         *
         * @param environment 用于获取环境数据的环境
         * @param request     拦截的网络请求
         * @return 如果允许拦截，则返回`true`
         */
        boolean matches(@NonNull final Environment environment, @NonNull final Request request);

        /**
         * 提供一个实现该拦截条件的常量，任何目标都将通过拦截条件
         */
        GatewayFilter PASS_THROUGH = new GatewayFilter() {
            public boolean matches(@NonNull final Environment environment, @NonNull final Request request) {
                return true;
            }
        };
    }

    // 真正的拦截器
    static class GatewayInterceptor implements Interceptor {

        /**
         * Supplies the request header's name and value, and receives the response header of the
         * same name through onChange.
         */
        private final NamedValueListener gatewayHeader;

        /**
         * May be null; only its name is used, to read a response header and pass it to onChange.
         */
        @Nullable
        private final NamedListener responseHeader;

        private final GatewayFilter filter;

        /**
         * Read once when the interceptor is constructed and reused for every filter.matches call.
         */
        private Environment environment = Foundation.instance().environment();

        GatewayInterceptor(final GatewayFilter catcher,
                           @NonNull final NamedValueListener first,
                           @Nullable final NamedListener second) {
            filter = catcher;
            gatewayHeader = first;
            responseHeader = second;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            String headerName;

            // Filtered-out requests skip both the header injection and the response callbacks.
            if (!filter.matches(environment, request)) {
                return chain.proceed(request);
            }

            headerName = gatewayHeader.name();
            String headerValue = gatewayHeader.value();

            // The header is added only when both name and value are non-empty; Builder.header
            // replaces any existing header of that name instead of appending.
            if (!TextUtils.isEmpty(headerName) && !TextUtils.isEmpty(headerValue)) {
                Request.Builder newRequestBuilder = request.newBuilder();
                newRequestBuilder.header(headerName, headerValue);
                request = newRequestBuilder.build();
            }

            // An IOException from proceed propagates to the caller, because it is thrown before
            // the try block below.
            Response response = chain.proceed(request);

            // Listener failures are caught and reported so they never replace a response that has
            // already arrived.
            try {
                // This runs even when no request header was sent because the value was empty;
                // response.header returns null when the server omitted the header.
                if (!TextUtils.isEmpty(headerName)) {
                    gatewayHeader.onChange(response.header(headerName));
                }

                if (responseHeader != null) {
                    headerName = responseHeader.name();

                    if (!TextUtils.isEmpty(headerName)) {
                        // name() is read again here; since headerName was just set from it, the
                        // same header is looked up.
                        responseHeader.onChange(response.header(responseHeader.name()));
                    }
                }

            } catch (Throwable e) {
                ConfigErrorReporter.reportSimple(ErrorCode.GateWayRequestException.code,
                        "process gateway Error: " + e.getMessage());
                Logger.d("RemoteConfig", "process gateway Error: " + e.getMessage());
            }

            // The response is returned whether or not the callbacks succeeded.
            return response;
        }
    }

    /**
     * The type Options.
     */
    public static class Options2 {
        /**
         * Default of 300000 ms, which is five minutes.
         */
        private long timeoutMs = 300000L;

        /**
         * The default supplier builds a new empty HashMap on each get, so a caller that changes
         * one result does not affect later calls.
         */
        private Supplier<Map<String, String>> headers = new Supplier<Map<String, String>>() {
            @Override
            public Map<String, String> get() {
                return new HashMap<>();
            }
        };

        public Supplier<Map<String, String>> getHeaders() {
            return headers;
        }

        /**
         * Private constructor: outside this class, instances come only through Holder.
         */
        private Options2() {
        }

        /**
         * Each Holder eagerly creates its own Options2, so separate holders do not share options.
         */
        public static class Holder {
            Options2 options = new Options2();

            public Options2 getOptions() {
                return options;
            }
        }
    }
}
