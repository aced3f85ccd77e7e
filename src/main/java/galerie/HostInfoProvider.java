package galerie;

import androidx.annotation.NonNull;

/**
 * Hosts of the image/file upload service.
 */
public interface HostInfoProvider {
    @NonNull
    String getUploadHost();

    /**
     * The host that serves requests made without a login (upload signatures).
     */
    @NonNull
    String getNoLoginHost();
}
