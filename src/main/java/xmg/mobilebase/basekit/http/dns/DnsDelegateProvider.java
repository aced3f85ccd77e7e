/*
 * Routes every DnsDelegate call through a process-wide singleton to an implementation whose class
 * is registered at runtime with setDelegateClass. The first call that needs a delegate
 * instantiates that class reflectively under double-checked locking and caches it. If no class was
 * set or construction throws, an error event is tracked once per process and a FallbackDnsDelegate
 * with inert defaults answers instead. Once a delegate has been created it is never replaced, so
 * later class registrations have no effect.
 */
package xmg.mobilebase.basekit.http.dns;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;
import track.EventTracker;

public class DnsDelegateProvider implements DnsDelegate {
    @NonNull
    private DnsDelegate getDelegate() {
        // Reads the volatile field once into a local so the fast path costs a single volatile
        // read; the re-check inside the lock keeps two racing threads from both creating an
        // instance.
        DnsDelegate delegate = this.delegate;
        if (delegate == null) {
            synchronized (this) {
                delegate = this.delegate;
                if (delegate == null) {
                    delegate = createDelegate();
                    this.delegate = delegate;
                }
            }
        }
        // After a failed creation the field stays null, so each later call retries createDelegate
        // and gets a new fallback; a class registered afterwards can still be picked up.
        if (delegate == null) {
            return new FallbackDnsDelegate();
        } else {
            return delegate;
        }
    }

    /**
     * Only matters before the first successful creation, because a cached delegate makes
     * getDelegate skip createDelegate entirely.
     */
    public void setDelegateClass(@NonNull Class<? extends DnsDelegate> implCls) {
        delegateClass = implCls;
        Logger.infoFormat("DnsDelegateProvider", "setIDnsDelegateClass:%s", implCls.getName());
    }

    @Nullable
    private DnsDelegate createDelegate() {
        String errorMsg = "";
        Class<? extends DnsDelegate> delegateClass = this.delegateClass;
        if (delegateClass != null) {
            try {
                // Requires an accessible no-arg constructor; any Throwable, including one thrown
                // by the constructor, is caught and its message becomes the reported errorMsg.
                return delegateClass.newInstance();
            } catch (Throwable e) {
                errorMsg = e.getMessage();
                Logger.errorFormat("DnsDelegateProvider", "e:%s", e.getMessage());
            }
        } else {
            errorMsg = "implCls is null";
        }

        // Report the missing implementation only once per process
        if (errorReported.compareAndSet(false, true)) {
            // The message may be null when the throwable carried none.
            HashMap<String, String> ext = new HashMap<>();
            ext.put("scene", "IDnsDelegate");
            ext.put("errorMsg", errorMsg);
            EventTracker.builder()
                    .module(30045)
                    .errorCode(60001)
                    .payload(ext)
                    .track();
        }
        // Logged on every failed attempt, unlike the tracked event above.
        Logger.error("DnsDelegateProvider", "DnsDelegateProvider impl is null");
        return null;
    }

    @NonNull
    public static DnsDelegateProvider getInstance() {
        // Because instance is volatile, this double-checked lazy initialization publishes a fully
        // constructed provider.
        if (instance == null) {
            synchronized (DnsDelegateProvider.class) {
                if (instance == null) {
                    instance = new DnsDelegateProvider();
                }
            }
        }
        return instance;
    }

    private static volatile DnsDelegateProvider instance;
    /**
     * Static, so the single report holds for the whole process and not per provider.
     */
    private static final AtomicBoolean errorReported = new AtomicBoolean(false);
    private Class<? extends DnsDelegate> delegateClass;
    /**
     * Volatile so the unsynchronized first read in getDelegate sees a fully constructed delegate.
     */
    private volatile DnsDelegate delegate;

    private DnsDelegateProvider() {
    }

    /**
     * This and every override below forward straight to getDelegate(), so any of them can trigger
     * delegate creation.
     */
    @Override
    public String getTag() {
        return getDelegate().getTag();
    }

    @Override
    public boolean isHostExcluded(@NonNull String host) {
        return getDelegate().isHostExcluded(host);
    }

    @Nullable
    @Override
    public Pair<List<String>, Integer> lookupHost(@NonNull String host, @Nullable String ua, @Nullable String connectionId, @Nullable String scene) {
        return getDelegate().lookupHost(host, ua, connectionId, scene);
    }

    @Override
    public long getExpireTime() {
        return getDelegate().getExpireTime();
    }

    @Override
    public void markFailed(@NonNull String domain, boolean ipv4Failed) {
        getDelegate().markFailed(domain, ipv4Failed);
    }

    @NonNull
    @Override
    public List<String> getDnsServers() {
        return getDelegate().getDnsServers();
    }

    @Override
    public boolean isEnabled() {
        return getDelegate().isEnabled();
    }

    @Override
    public boolean isPreResolveEnabled() {
        return getDelegate().isPreResolveEnabled();
    }

    @Override
    public String getDebugInfo() {
        return getDelegate().getDebugInfo();
    }

    @Override
    public boolean isForeground() {
        return getDelegate().isForeground();
    }

    /**
     * Resolves nothing: lookupHost returns null, no host is excluded, expiry is -1 and the server
     * list is empty, yet enabled, pre-resolve and foreground all report true.
     */
    public static class FallbackDnsDelegate implements DnsDelegate {
        @Override
        public String getTag() {
            return "";
        }

        @Override
        public boolean isHostExcluded(@NonNull String domain) {
            return false;
        }

        @Nullable
        @Override
        public Pair<List<String>, Integer> lookupHost(@NonNull String domain, @Nullable String ip, @Nullable String remark, @Nullable String scene) {
            return null;
        }

        @Override
        public long getExpireTime() {
            return -1L;
        }

        @Override
        public void markFailed(@NonNull String person, boolean preferIPv4) {
            // Failures are only logged at debug level; nothing is recorded.
            Logger.debug("DnsDelegateProvider", "router failed, netlog httpdns fail");
        }

        @NonNull
        @Override
        public List<String> getDnsServers() {
            // A new mutable list each call, so callers can modify it without affecting later
            // results.
            return new ArrayList<>();
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public boolean isPreResolveEnabled() {
            return true;
        }

        @Override
        public String getDebugInfo() {
            return DnsDelegateUtil.getDelegateName(this);
        }

        @Override
        public boolean isForeground() {
            return true;
        }
    }
}
