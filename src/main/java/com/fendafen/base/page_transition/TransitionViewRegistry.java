/*
 * Keeps a process-wide map from identity strings to weakly held views, so an entry does not keep
 * its view alive. getInstance returns one shared instance created through the holder class.
 * getView returns null for an unknown identity and also for a view that has already been
 * collected.
 */
package com.fendafen.base.page_transition;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class TransitionViewRegistry {
    @NonNull
    private final Map<String, WeakReference<View>> viewRefs = new HashMap<>();

    private static class InstanceHolder {
        @NonNull
        private static final TransitionViewRegistry INSTANCE = new TransitionViewRegistry();
    }

    @NonNull
    public static TransitionViewRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Nullable
    View getView(@Nullable String identity) {
        WeakReference<View> ref = viewRefs.get(identity);
        if (ref != null) {
            return ref.get();
        }
        return null;
    }

    void removeView(@Nullable String identity) {
        viewRefs.remove(identity);
    }
}
