package xmg.mobilebase.almighty.file.listener;

import androidx.annotation.NonNull;

/**
 * Told the outcome of a component download, once per component name.
 */
public interface AlmightyFileDownloadListener {
    void onSuccess(@NonNull String name);

    void onFailed(@NonNull String name);
}
