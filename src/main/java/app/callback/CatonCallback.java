/*
 * Declares how to register a CatonEvent listener and supply nullable extra string key-value info.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.apm.caton.CatonEvent;

public interface CatonCallback {

    void registerListener(@NonNull CatonEvent listener);

    @Nullable
    Map<String, String> getExtraInfo();
}
