/*
 * Throttles upgrades for a cv after they fail. onUpgradeFailure reads the failure's retry
 * strategy: NO_MORE puts the cv on a permanent blacklist, and SLEEP makes it the single frozen cv
 * with a retry counter. waitIfFrozen sleeps for a growing delay when given that frozen cv, and
 * clears the freeze for any other cv. All three methods lock the handler, so a thread sleeping in
 * waitIfFrozen blocks the others until it wakes.
 */
package xmg.mobilebase.arch.config.base.logic;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;

import xmg.mobilebase.arch.config.base.exception.FrozenUpgradeException;
import xmg.mobilebase.arch.config.base.exception.RetryStrategy;

class FrozenUpgradeHandler {

    private static final String TAG = "Config.UpgradeFrozen";

    private static final int[] RETRY_DELAYS_SECONDS = {1, 3, 5, 15, 20, 30, 50, 60, 2 * 60, 4 * 60, 8 * 60, 16 * 60};

    private Set<String> blacklist = new CopyOnWriteArraySet<>();

    private String frozenCv;

    private AtomicInteger retryCount = new AtomicInteger(0);

    synchronized void waitIfFrozen(String cv) {
        if (TextUtils.equals(cv, frozenCv)) {
            // For example, retryCount 3 gives 15 * 1000 = 15000 ms, and retryCount 20 is clamped
            // to index 11, giving 960000 ms.
            int sleepTimeMills = RETRY_DELAYS_SECONDS[Math.min(retryCount.get(), RETRY_DELAYS_SECONDS.length - 1)] * 1000;
            Logger.infoFormat(TAG, "Found a frozen cv %s, start sleep for %s millis", cv, sleepTimeMills);
            SystemClock.sleep(sleepTimeMills);
            Logger.i(TAG, "Frozen finishes, start to upgrade");
        } else {
            // Asking about a different cv ends the freeze, so a later SLEEP failure starts again
            // at the 1-second delay.
            frozenCv = null;
            if (retryCount.get() != 0) {
                retryCount.set(0);
            }
        }
    }

    synchronized void onUpgradeFailure(@NonNull String cv, @NonNull FrozenUpgradeException exception) {
        RetryStrategy.StrategyCode code = exception.strategy.strategyCode;
        if (code == RetryStrategy.StrategyCode.NO_MORE) {
            Logger.infoFormat(TAG, "add failureCv %s to blacklist", cv);
            blacklist.add(cv);
        } else if (code == RetryStrategy.StrategyCode.SLEEP) {
            if (!TextUtils.equals(frozenCv, cv)) {
                Logger.infoFormat(TAG, "add failureCv %s to Frozen", cv);
                // A newly frozen cv starts at the first delay, and each repeated SLEEP failure for
                // the same cv moves one step down the table.
                retryCount.set(0);
                frozenCv = cv;
            } else {
                Logger.infoFormat(TAG, "increase frozen time for failureCv %s", cv);
                retryCount.incrementAndGet();
            }
        }
    }

    synchronized boolean isBlacklisted(String cv) {
        return blacklist.contains(cv);
    }
}
