/*
 * Declares the add and remove hooks that AnimatorListenerHelper.applyListener calls; both take a
 * possibly null listener.
 */
package com.fendafen.base.page_transition;

import android.animation.Animator;

import androidx.annotation.Nullable;

public interface AnimatorListenerTarget {
    void addListener(@Nullable Animator.AnimatorListener listener);
    void removeListener(@Nullable Animator.AnimatorListener listener);
}
