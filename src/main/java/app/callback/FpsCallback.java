/*
 * Declares a single callback that receives non-null FpsAndDropFrameInfo updates.
 */
package app.callback;

import androidx.annotation.NonNull;

import xmg.mobilebase.apm.caton.FpsAndDropFrameInfo;

public interface FpsCallback {

    void onFpsUpdate(@NonNull FpsAndDropFrameInfo info);
}
