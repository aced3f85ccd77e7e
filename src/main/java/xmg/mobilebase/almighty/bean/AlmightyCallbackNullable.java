package xmg.mobilebase.almighty.bean;

import androidx.annotation.Nullable;

/**
 * Receives one result that may be null.
 */
public interface AlmightyCallbackNullable<T> {
    void callback(@Nullable T value);
}
