/*
 * Adds or removes one animator listener on an AnimatorListenerTarget, choosing by the sign of a
 * status value.
 */
package com.fendafen.base.page_transition;

import android.animation.Animator;

import androidx.annotation.Nullable;

public final class AnimatorListenerHelper {

    public static void applyListener(AnimatorListenerTarget target, int status, @Nullable Animator.AnimatorListener listener) {
        // A negative status removes the listener; zero and positive values add it.
        if (status < 0) {
            target.removeListener(listener);
        } else {
            target.addListener(listener);
        }
    }
}
