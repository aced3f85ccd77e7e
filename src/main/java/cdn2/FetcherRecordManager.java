/*
 * Tracks per-domain health for fetches and decides whether a domain may be used. Outcomes reported
 * through onFetchFailed and onFetchSucceeded drive two independent static maps: one disables a
 * domain after enough downgrade-class errors, the other closes connective use after enough
 * connective-failure errors, with code classes and thresholds taken from DomainPolicy.
 * checkDomainEnabled is called before use; while a domain is disabled it counts calls and
 * periodically posts a background probe, whose success re-enables the domain through
 * onFetchSucceeded. All state is static and touched from caller threads and the thread pool.
 */
package cdn2;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;
import net.jalvovia.UrlFilter;
import status.ConnectiveDomainStatus;
import status.DomainStatus;
import xmg.mobilebase.cdn.model.CdnDetectUrl;
import xmg.mobilebase.threadpool.TaskUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadGuard;
import xmg.mobilebase.threadpool.ThreadPool;
import xmg.mobilebase.threadpool.ThreadTask;

public class FetcherRecordManager {
    private static final String TAG = "Cdn.FetcherRecord";

    //域名状态集合
    private static final Map<String, DomainStatus> domainStatusMap = new ConcurrentHashMap<>();

    //域名连接状态集合
    private static final Map<String, ConnectiveDomainStatus> connectiveStatusMap = new ConcurrentHashMap<>();

    /**
     * Probes a disabled domain off the caller's thread: success re-enables it and resets its
     * counters, failure keeps it disabled; exceptions are only logged.
     */
    private static void asyncDetect(@NonNull String key, @NonNull String domain) {
        // The URL is built on the caller's thread before posting, so the task uses the detect
        // settings current at posting time.
        final String url = buildDetectUrl(domain);

        ThreadPool.getInstance().postTask(ThreadBiz.Image, "FetcherRecordManager#asyncCdnDetect", new ThreadTask() {
            @Override
            public boolean isUrgent() {
                return ThreadGuard.accept(this);
            }

            @Override
            public void run() {
                try {
                    // The checker is chosen by the caller's key; without a registered one a
                    // NoOpConnectivityChecker answers instead.
                    UrlFilter checker = ConnectivityCheckerRegistry.getInstance().getChecker(key);
                    if (checker == null) {
                        // 空对象替代
                        checker = new NoOpConnectivityChecker();
                    }
                    boolean result = checker.isAllowed(url);

                    if (result) {
                        Logger.info(TAG, "detectUrl:%s has upgrading detect success", url);
                        onFetchSucceeded(domain);
                    } else {
                        Logger.info(TAG, "detectUrl:%s has upgrading detect failed", url);
                        // The status is created first so the disable below has an entry to act on
                        // even if the domain was never seen.
                        ensureDomain(domain);
                        DomainStatus domainStatus = domainStatusMap.get(domain);
                        if (domainStatus != null) {
                            domainStatus.setEnabled(false);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "asyncDetect host has exception, url:%s, e:%s", url, e.toString());
                }
            }

            @Override
            public String getTaskName() {
                return TaskUtils.findTaskName(this);
            }
        });
    }

    /**
     * Synchronized on the class so the check-then-put is atomic; two threads cannot replace each
     * other's DomainStatus and lose its counters.
     */
    private static synchronized void createDomainStatus(String domain) {
        DomainStatus domainStatus = domainStatusMap.get(domain);
        if (domainStatus == null) {
            domainStatusMap.put(domain, new DomainStatus(domain));
        }
    }

    /**
     * Defaults to http with the built-in path; a detect entry can switch the scheme and replace
     * the path, but an empty path keeps the default.
     */
    private static String buildDetectUrl(@NonNull String domain) {
        CdnDetectUrl bean = CdnConfigManager.getInstance().getCdnDetectUrl(domain);
        String scheme = "http://";
        String path = "/notdel.jpg";

        if (bean != null) {
            // 1 表示 https
            if (bean.getDetectScheme() == 1) {
                scheme = "https://";
            }
            if (!TextUtils.isEmpty(bean.getDetectPath())) {
                path = bean.getDetectPath();
            }
        }
        return scheme + domain + path;
    }

    /**
     * Returns the enabled flag read before any counter change, so the call that triggers a probe
     * still returns false. Example with threshold 3 on a disabled domain: calls one to three raise
     * the count to 1, 2 and 3; the fourth sees 3, posts a probe, resets to 0 and still returns
     * false.
     */
    public static boolean checkDomainEnabled(@NonNull String key, @NonNull String domain) {
        createDomainStatus(domain);

        DomainStatus domainStatus = domainStatusMap.get(domain);
        if (domainStatus == null) {
            return true;
        }

        boolean enabled = domainStatus.isEnabled();
        if (!enabled) {//不使用
            Logger.info(TAG, "domain:%s is disable", domain);
            //策略是达到一定次数做升级检测
            if (domainStatus.getUpgradeCount() >= DomainPolicy.getUpgradeThreshold()) {
                Logger.info(TAG, "domain:%s start upgrading detect", domain);
                //做升级检测
                asyncDetect(key, domain);
                domainStatus.setUpgradeCount(0);
            } else {
                domainStatus.increaseUpgradeCount();
            }
        }

        return enabled;
    }

    /**
     * Domains with no connective record are treated as open; a record exists only after a
     * connective-failure code.
     */
    public static boolean isConnectiveDomainOpen(@NonNull String domain) {
        ConnectiveDomainStatus domainStatus = connectiveStatusMap.get(domain);
        if (domainStatus == null) {
            return true;
        }

        boolean open = domainStatus.isOpen();
        if (!open) {//不使用
            Logger.info(TAG, "domain:%s is close domain connective", domain);
        }

        return open;
    }

    /**
     * Ignored domains leave no state. A code in neither DomainPolicy class only creates the status
     * entry. Downgrade codes and connective codes count separately: with a downgrade threshold of
     * 3 the third downgrade-class failure disables the domain, whatever connective failures
     * happened in between.
     */
    public static void onFetchFailed(@NonNull String domain, int errorCode, String errorMsg) {
        if (DomainPolicy.isIgnoredDomain(domain)) {
            return;
        }
        createDomainStatus(domain);

        if (DomainPolicy.isDowngradeCode(errorCode)){
            DomainStatus domainStatus = domainStatusMap.get(domain);

            if (domainStatus != null) {
                domainStatus.increaseFailedCount();//增量

                if (domainStatus.getFailedCount() >= DomainPolicy.getDowngradeThreshold()) {
                    domainStatus.setEnabled(false);//降级

                    Logger.info(TAG, "domain:%s downgrading, errorCode:%d, failedCount:%d, failedMsg:%s", domain, errorCode,
                            domainStatus.getFailedCount(), errorMsg);
                }
            } else {
                Logger.warn(TAG, "onFetchFailed domainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, errorMsg);
            }
        }else if (DomainPolicy.isConnectiveFailCode(errorCode)) {
            ConnectiveDomainStatus connectiveDomainStatus;

            // putIfAbsent keeps an existing entry and its count, so repeated failures accumulate
            // on one object.
            connectiveStatusMap.putIfAbsent(domain, new ConnectiveDomainStatus(domain));

            connectiveDomainStatus = connectiveStatusMap.get(domain);
            if (connectiveDomainStatus != null) {
                connectiveDomainStatus.increaseFailedCount();

                if (connectiveDomainStatus.getFailedCount() >= DomainPolicy.getConnectiveThreshold()) {
                    connectiveDomainStatus.setOpen(false);

                    Logger.info(TAG, "domain:%s close domain connective, errorCode:%d, failedCount:%d, failedMsg:%s", domain, errorCode,
                            connectiveDomainStatus.getFailedCount(), errorMsg);
                }
            } else {
                Logger.warn(TAG, "onFetchFailed connectiveDomainStatus null, domain:%s, errorCode:%d, failedMsg:%s", domain, errorCode, errorMsg);
            }
        }
    }

    /**
     * Resets the failure count and re-enables in both maps, undoing a downgrade or a closed
     * connective state at once; it is also the path a successful probe takes.
     */
    public static void onFetchSucceeded(String domain) {
        if (DomainPolicy.isIgnoredDomain(domain)) {
            return;
        }
        createDomainStatus(domain);

        DomainStatus domainStatus = domainStatusMap.get(domain);
        if (domainStatus != null) {
            if (!domainStatus.isEnabled()) {
                Logger.info(TAG, "domain:%s upgrading success, now can be use directly, needn't downgrading", domain);
            }
            domainStatus.setEnabled(true);
            domainStatus.setFailedCount(0);
        }

        // Only an existing connective record is reset; success does not create one.
        ConnectiveDomainStatus connectiveStatus = connectiveStatusMap.get(domain);
        if (connectiveStatus != null) {
            if (!connectiveStatus.isOpen()) {
                Logger.info(TAG, "domain:%s now can be support domain connective", domain);
            }
            connectiveStatus.setOpen(true);
            connectiveStatus.setFailedCount(0);
        }
    }


    /**
     * Package-private entry point to the class-synchronized creation, so other code in the package
     * gets the same no-overwrite guarantee.
     */
    static void ensureDomain(String domain) {
        createDomainStatus(domain);
    }

}
