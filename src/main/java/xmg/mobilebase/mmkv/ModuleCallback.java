package xmg.mobilebase.mmkv;

import androidx.annotation.NonNull;

/**
 * interface for getting notified when initialing MMKV module;
 */
public interface ModuleCallback {
    /**
     * Both run around every native open; the after call runs even when the open throws.
     */
    void onBeforeCallModule(@NonNull ModuleInfo moduleInfo);
    void onAfterCallModule(@NonNull ModuleInfo moduleInfo);
}
