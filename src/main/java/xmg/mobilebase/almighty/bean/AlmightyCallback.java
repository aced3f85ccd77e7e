/*
 * Single-method callback whose one argument is marked non-null.
 */
package xmg.mobilebase.almighty.bean;

import androidx.annotation.NonNull;

/**
 * Receives one result.
 */
public interface AlmightyCallback<T> {
    void callback(@NonNull T value);
}
