/*
 * Supplies the CdnInfo that CdnFacade reads every field from.
 */
package cdn;

import androidx.annotation.NonNull;

public interface CdnProvider {
    @NonNull
    CdnInfo getInfo();

}
