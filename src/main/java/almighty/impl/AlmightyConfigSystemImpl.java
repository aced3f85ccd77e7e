/*
 * Adapts RemoteConfig to the AlmightyConfigSystem interface and fans config and AB-test changes
 * out to registered callbacks. The constructor subscribes to RemoteConfig data events and global
 * updates. Per-key item callbacks get a RemoteConfig listener through registerListener only when
 * the first callback for a group.name key is added. AB callbacks store a baseline hit result when
 * added, and onAbConfigChanged re-reads each key, notifying only when the value flips. Each
 * collection is guarded by synchronizing on itself, abHitCache being covered by the
 * abItemListeners lock, and every callback is posted as a task on the Almighty thread pool instead
 * of being called inline.
 */
package almighty.impl;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.gray.BooleanCallback;
import almighty.gray.ConfigChangeListener;
import almighty.gray.ConfigUpdateListener;
import almighty.gray.MessageCallback;

import app.callback4.TripleListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import log.Logger;

import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.arch.config.GlobalListener;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * 基于 RemoteConfig 的 AlmightyConfigSystem 实现
 */
public class AlmightyConfigSystemImpl implements AlmightyConfigSystem {

    private static final String TAG = "Almighty.AlmightyConfigSystemImpl";

    // 单个配置项变更的监听器；Key 为 group.name 形式的配置 key
    private final Map<String, Set<MessageCallback>> configItemListeners;
    // AB 测 key 对应的监听器
    private final Map<String, Set<BooleanCallback>> abItemListeners;
    // AB 测试的结果缓存，用于判断结果是否发生变化
    private final Map<String, Boolean> abHitCache;
    // 配置更新的监听器
    private final Set<ConfigChangeListener> configChangeListeners;
    // 配置是否更新，带到回调里，监听这个回调也可以监听到配置更新的情况
    private final Set<ConfigUpdateListener> configUpdateListeners;
    // AB 发生变更的监听器
    private final Set<ConfigChangeListener> abChangeListeners;

    // 已向 RemoteConfig 注册的 key 监听器
    private final Map<String, TripleListener> registeredListeners;

    /**
     * Both RemoteConfig hooks are attached here, before any listener is added, so events that
     * arrive early simply iterate empty collections.
     */
    public AlmightyConfigSystemImpl(Context context) {
        registeredListeners = new HashMap<>();
        configItemListeners = new HashMap<>();
        abItemListeners = new HashMap<>();
        abHitCache = new HashMap<>();
        configChangeListeners = new HashSet<>();
        configUpdateListeners = new HashSet<>();
        abChangeListeners = new HashSet<>();

        // Data events arrive as key/value pairs and go to onConfigChanged, while global updates
        // only trigger AB re-evaluation.
        RemoteConfig.getInstance().addDataListener(this::onConfigChanged);
        RemoteConfig.getInstance().addGlobalListener(new GlobalListener() {
            @Override
            public void onUpdated() {
                super.onUpdated();
                onAbConfigChanged();
            }
        });
    }

    /**
     * 注册 key 对应的监听器，将会收到配置变更的回调
     * @param key 配置的 key
     */
    private void registerListener(@NonNull String key) {
        // registeredListeners ensures at most one TripleListener per key is created and handed to
        // RemoteConfig, and a repeat call returns early. Holding the lock across the check, the
        // put and the RemoteConfig call keeps two threads from registering the same key twice.
        synchronized (registeredListeners) {
            TripleListener listener = registeredListeners.get(key);
            if (listener != null) {
                return;
            }

            // The old value is dropped. The name is what onConfigItemChanged uses for lookup, so
            // it must arrive in the same group.name form the callbacks were stored under.
            listener = new TripleListener() {
                @Override
                public void onTriple(@Nullable String name, @Nullable String oldValue, @Nullable String value) {
                    Logger.info(TAG, "on listener, %s:%s", name, value);
                    onConfigItemChanged(name, value);
                }
            };
            registeredListeners.put(key, listener);

            Logger.info(TAG, "registerListener: %s, %d", key, listener.hashCode());
            // The boolean result (default true) is ignored, and the call matters here only for
            // attaching the listener to the key.
            RemoteConfig.getBooleanWithCallback(key, true, listener);
        }
    }

    /**
     * 当配置的 AB 测试配置发生变化时，该函数会被系统回调
     */
    private void onAbConfigChanged() {
        // 通知 AB 变更监听器
        synchronized (abChangeListeners) {
            // Each AB-change listener gets its own posted task, so onChanged runs on the pool
            // rather than inside the RemoteConfig callback.
            for (final ConfigChangeListener listener : abChangeListeners) {
                ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "abChangeListener", new Runnable() {
                    @Override
                    public void run() {
                        listener.onChanged();
                    }
                });
            }
        }

        // 开始检查组件的 AB 测试回调
        synchronized (abItemListeners) {
            Logger.info(TAG, "abConfigItemChangeObserver,abConfigChangeListeners count:%d, abConfigItemChangeListeners count:%d", abChangeListeners.size(), abItemListeners.size());
            for (final String key : abItemListeners.keySet()) {
                // Only keys with a cached baseline are compared, and addListener writes the
                // baseline and the listener set together under the same lock.
                Boolean lastResult = abHitCache.get(key);
                if (lastResult == null) {
                    continue;
                }

                // The default false matches the one used for the baseline in addListener, so a key
                // missing on both reads compares equal. For example, with baseline true and a
                // current value of false, the cache becomes false and every callback receives
                // (key, false). If the value is still true, nothing is posted.
                boolean result = isHitTest(key, false);
                if (result == lastResult) {
                    continue;
                }

                // The cache is updated before posting, so the next global update compares against
                // the new value and the same result is not reported twice.
                abHitCache.put(key, result);
                Set<BooleanCallback> listeners = abItemListeners.get(key);
                if (listeners == null) {
                    continue;
                }

                Logger.info(TAG, "abConfigItemChangeObserver, %s:%b, listener count:%d", key, result, listeners.size());
                for (final BooleanCallback callback : listeners) {
                    ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "abItemChangeListener", new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(key, result);
                        }
                    });
                }
            }
        }
    }

    /**
     * 配置数据变更的回调，在构造时注册
     */
    private void onConfigChanged(@NonNull String key, @NonNull String value) {
        // Only a value of "update_success" counts as a finished update for the
        // ConfigChangeListeners.
        if ("update_success".equals(value)) {
            // 配置更新回调
            Logger.log(TAG, "configChangeObserver");
            synchronized (configChangeListeners) {
                for (final ConfigChangeListener listener : configChangeListeners) {
                    ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "configChangeListener",
                            new Runnable() {
                                @Override
                                public void run() {
                                    listener.onChanged();
                                }
                            });
                }
            }
        }

        // ConfigUpdateListeners hear about every data event, with a flag that is true for key
        // "not_update" or value "update_success" and false otherwise. For example, key "x" with
        // value "update_success" notifies both sets with the flag true. Key "x" with value "other"
        // notifies only the update listeners, with the flag false.
        final boolean isUpdated = "not_update".equals(key) || "update_success".equals(value);
        Logger.info(TAG, "configChangeObserver isUpdated:%b", isUpdated);
        synchronized (configUpdateListeners) {
            for (final ConfigUpdateListener listener : configUpdateListeners) {
                ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "configUpdateListener", new Runnable() {
                    @Override
                    public void run() {
                        listener.onUpdated(isUpdated);
                    }
                });
            }
        }
    }

    /**
     * 单个配置的变更回调
     */
    private void onConfigItemChanged(@Nullable final String key, @Nullable final String value) {
        // TripleListener may report a null name, and null or empty names are dropped before
        // lookup.
        if (TextUtils.isEmpty(key)) {
            Logger.warn(TAG, "configItemChangeObserver, key is empty");
            return;
        }

        synchronized (configItemListeners) {
            Set<MessageCallback> listeners = configItemListeners.get(key);
            Logger.info(TAG, "configItemChangeObserver, %s:%s, listener count:%d", key, value, (listeners == null) ? 0 : listeners.size());
            if (listeners == null) {
                return;
            }

            // The key is split at the first dot, so "almighty.foo.bar" gives group "almighty" and
            // name "foo.bar". A key without a dot posts nothing.
            final int dotIndex = key.indexOf('.');
            if (dotIndex == -1) {
                return;
            }

            final String group = key.substring(0, dotIndex);
            final String name = key.substring(dotIndex + 1);
            for (final MessageCallback listener : listeners) {
                ThreadPool.getInstance().postTask(ThreadBiz.Almighty, "configChangeListener", new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(group, name, value);
                    }
                });
            }
        }
    }

    @Override
    public synchronized void addObserver(@NonNull String key, @NonNull MessageCallback listener) {
        // The group is fixed to "almighty", so key "foo" listens on "almighty.foo".
        addConfigListener("almighty", key, listener);
    }

    public void addConfigListener(@NonNull final String group, @NonNull final String configName, @NonNull final MessageCallback listener) {
        // This key must match the form onConfigItemChanged splits. A group that itself contains a
        // dot comes back split differently: group "a.b" with name "c" builds "a.b.c", and
        // callbacks then receive group "a" and name "b.c".
        final String key = group + "." + configName;
        synchronized (configItemListeners) {
            Set<MessageCallback> listeners = configItemListeners.get(key);
            if (listeners == null) {
                listeners = new HashSet<>();
                configItemListeners.put(key, listeners);
            }

            // The set ignores a duplicate callback. Re-adding the sole callback keeps the size at
            // 1 and calls registerListener again, which returns early because the key is already
            // registered.
            listeners.add(listener);
            // 首个监听器加入时向 RemoteConfig 注册该 key
            if (listeners.size() == 1) {
                registerListener(key);
            }
        }
    }

    @Override
    public String getString(@NonNull String name, @Nullable String defaultValue) {
        return getString("almighty", name, defaultValue);
    }

    @Override
    public String getString(@NonNull String group, @NonNull String name, @Nullable String defaultValue) {
        // The key is built the same group.name way as listener keys, so reads and change callbacks
        // address the same entry.
        return RemoteConfig.getInstance().getString(group + "." + name, defaultValue);
    }

    @Override
    public String getAbTestString(@NonNull String name, @Nullable String defaultValue) {
        // AB strings are read by the bare name with no group prefix, through the raw accessor.
        return RemoteConfig.getInstance().getRawString(name, defaultValue);
    }

    @Override
    public boolean isHitTest(@NonNull String abTestKey, boolean defaultValue) {
        return RemoteConfig.getInstance().getBooleanFast(abTestKey, defaultValue);
    }

    @Override
    public void addListener(@NonNull final String abTestKey, @NonNull final BooleanCallback listener) {
        synchronized (abItemListeners) {
            Set<BooleanCallback> listeners = abItemListeners.get(abTestKey);
            if (listeners == null) {
                listeners = new HashSet<>();
                abItemListeners.put(abTestKey, listeners);
            }

            // Re-reading here replaces any earlier baseline for the key, so later change checks
            // compare against the value seen at the most recent add.
            final boolean hitResult = isHitTest(abTestKey, false);
            abHitCache.put(abTestKey, hitResult);
            Logger.info(TAG, "addAbChangeListener, %s:%b", abTestKey, hitResult);
            listeners.add(listener);
        }
    }
}
