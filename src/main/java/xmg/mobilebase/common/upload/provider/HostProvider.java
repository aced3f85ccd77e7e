package xmg.mobilebase.common.upload.provider;

import androidx.annotation.NonNull;

/**
 * Hosts of the upload service. A host may carry its scheme ("http://127.0.0.1:8080"); a bare host
 * is reached over https.
 */
public interface HostProvider {
    @NonNull
    String getUploadHost();

    @NonNull
    String getSignatureHost();
}
