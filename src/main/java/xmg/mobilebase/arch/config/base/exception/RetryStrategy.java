package xmg.mobilebase.arch.config.base.exception;

import androidx.annotation.NonNull;

/**
 * What to do with a config version whose upgrade failed: wait and try it again (SLEEP, with a
 * growing delay), or never try it again (NO_MORE).
 */
public class RetryStrategy {

    public enum StrategyCode {
        SLEEP,
        NO_MORE
    }

    @NonNull
    public final StrategyCode strategyCode;

    private RetryStrategy(@NonNull StrategyCode strategyCode) {
        this.strategyCode = strategyCode;
    }

    @NonNull
    public static RetryStrategy create(@NonNull StrategyCode strategyCode) {
        return new RetryStrategy(strategyCode);
    }

    /**
     * The strategy of a failure without one of its own: the version is not tried again.
     */
    @NonNull
    public static RetryStrategy createDefault() {
        return create(StrategyCode.NO_MORE);
    }

    @NonNull
    public static RetryStrategy of(@NonNull StrategyCode strategyCode) {
        return create(strategyCode);
    }

    @Override
    public String toString() {
        return strategyCode.name();
    }
}
