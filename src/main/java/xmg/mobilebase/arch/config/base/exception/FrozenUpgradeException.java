package xmg.mobilebase.arch.config.base.exception;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * A config upgrade that failed at one step (errorCode), with what to do about its version
 * (strategy). Without a strategy the version is not tried again: the same file fails the same way.
 */
public class FrozenUpgradeException extends IOException {

    @NonNull
    public final ErrorCode errorCode;
    @NonNull
    public final RetryStrategy strategy;
    @Nullable
    public final String errMsg;

    private FrozenUpgradeException(@NonNull ErrorCode errorCode, @NonNull RetryStrategy strategy, @Nullable String message) {
        super(message == null ? errorCode.name() : errorCode.name() + ": " + message);
        this.errorCode = errorCode;
        this.strategy = strategy;
        this.errMsg = message;
    }

    @NonNull
    public static FrozenUpgradeException create(@NonNull ErrorCode errorCode) {
        return create(errorCode, null);
    }

    @NonNull
    public static FrozenUpgradeException create(@NonNull ErrorCode errorCode, @Nullable String message) {
        return create(errorCode, RetryStrategy.create(RetryStrategy.StrategyCode.NO_MORE), message);
    }

    @NonNull
    public static FrozenUpgradeException create(@NonNull ErrorCode errorCode, @NonNull RetryStrategy strategy, @Nullable String message) {
        return new FrozenUpgradeException(errorCode, strategy, message);
    }
}
