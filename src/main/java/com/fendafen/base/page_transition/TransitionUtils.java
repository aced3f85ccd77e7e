/*
 * Static helpers for page transitions: find the screen rectangle of a registered view, remove a
 * tagged transition view from a parent, and supply a shared interpolator type.
 */
package com.fendafen.base.page_transition;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;

public class TransitionUtils {

    /**
     * Uses the live global visible rect of the view registered under entity.identity. If no view
     * is registered or it has no visible area, the values of entity.srcRect are copied into the
     * new Rect.
     */
    @NonNull
    public static Rect resolveTargetRect(@NonNull TransitionParams entity) {
        Rect result = new Rect();
        TransitionViewRegistry registry = TransitionViewRegistry.getInstance();
        View view = registry.getView(entity.identity);
        if (view == null || !view.getGlobalVisibleRect(result)) {
            result.set(entity.srcRect);
        }
        return result;
    }

    /**
     * Removes only the first view that findViewWithTag returns; further views with the same tag
     * stay.
     */
    public static void removeTransitionView(@NonNull ViewGroup parent) {
        View existingNode = parent.findViewWithTag("transition_identity");
        if (existingNode != null) {
            parent.removeView(existingNode);
        }
    }

    @NonNull
    public static Interpolator createInterpolator() {
        return new AccelerateDecelerateInterpolator();
    }
}
