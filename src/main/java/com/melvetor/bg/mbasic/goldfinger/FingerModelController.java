package com.melvetor.bg.mbasic.goldfinger;

import android.content.Context;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.goldfinger.keealive.KeepAliveStrategy;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.List;

/**
 * Chooses, from the keep-alive model (the ROM strategies the assistant knows), the one for this
 * device: a strategy made for the exact model first, else one for the brand.
 */
public final class FingerModelController {
    private static final String TAG = "GoldFinger_Model";

    private static volatile KeepAliveStrategy strategy;

    private FingerModelController() {
    }

    public static void init(Context context, @Nullable List<KeepAliveStrategy> model) {
        KeepAliveStrategy chosen = null;
        if (model != null) {
            for (KeepAliveStrategy candidate : model) {
                if (candidate.isPreferred()) {
                    chosen = candidate;
                    break;
                }
            }
            if (chosen == null) {
                for (KeepAliveStrategy candidate : model) {
                    if (candidate.isSupported()) {
                        chosen = candidate;
                        break;
                    }
                }
            }
        }
        strategy = chosen;
        Log.info(TAG, "init strategy %s", chosen == null ? "none" : chosen.getName());
    }

    /**
     * The strategy init chose, or null when none fits this device (or init has not run).
     */
    @Nullable
    public static KeepAliveStrategy getStrategy() {
        return strategy;
    }
}
