/*
 * Callback that receives a non-null PmmParams through onParams.
 */
package pmm;

import androidx.annotation.NonNull;

import xmg.mobilebase.core.track.api.pmm.params.PmmParams;

public interface PmmParamsCallback {
    void onParams(@NonNull PmmParams params);
}
