package xmg.mobilebase.vita.patch.inner;

import androidx.annotation.Nullable;

/**
 * Gives the key that decrypts an encrypted component diff (AES, first 16 bytes used). The app
 * supplies it; null or empty when it has no key for the expression, and the patch then fails.
 */
public interface VitaCipher {
    @Nullable
    byte[] getNormalSecureKey(@Nullable String passwordExpression);
}
