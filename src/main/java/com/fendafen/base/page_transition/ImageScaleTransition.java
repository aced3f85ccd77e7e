/*
 * Animates one view from a scaled, translated pose to identity on enter, or back on exit, over 300
 * ms while fading a second view in or out. The scale and translation come from TransitionParams.
 * Each factory sets the start pose, and its update listener blends scale and translation linearly
 * with the animated fraction. addListener starts the enter animator and removeListener the exit
 * one. startTransition passes the mode and listener to AnimatorListenerHelper.
 */
package com.fendafen.base.page_transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ImageScaleTransition implements AnimatorListenerTarget {
    @NonNull
    private final TransitionParams params;
    @Nullable
    private final View imageView;

    @Nullable
    private final View backgroundView;

    public ImageScaleTransition(@NonNull TransitionParams params, @Nullable View imageView, @Nullable View backgroundView) {
        this.params = params.copy();
        this.imageView = imageView;
        this.backgroundView = backgroundView;
    }

    @NonNull
    private Animator createEnterAnimator(@NonNull TransitionParams params) {
        ValueAnimator animator = ValueAnimator.ofFloat(1f);
        View image = imageView;
        View background = backgroundView;
        // If either view is null, a bare animator is returned that sets no pose but still runs and
        // calls its listeners.
        if (image == null || background == null) {
            return animator;
        }
        float scale = params.getImageScale();
        float translationX = params.getTranslationX();
        float translationY = params.getTranslationY();
        image.setScaleX(scale);
        image.setScaleY(scale);
        image.setTranslationX(translationX);
        image.setTranslationY(translationY);

        animator.setInterpolator(TransitionUtils.createInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Blends from the start scale at f=0 to 1 at f=1; with scale 0.5 and f=0.5 this
                // gives 0.75. Translation falls linearly to 0, and the background's alpha equals
                // the fraction.
                float scaleFraction = scale + fraction - scale * fraction;
                image.setScaleX(scaleFraction);
                image.setScaleY(scaleFraction);
                float translationXPara = translationX - fraction * translationX;
                image.setTranslationX(translationXPara);
                float translationYPara = translationY - fraction * translationY;
                image.setTranslationY(translationYPara);
                background.setAlpha(fraction);
            }
        });

        return animator;
    }

    private Animator createExitAnimator(@NonNull TransitionParams params) {
        ValueAnimator animator = ValueAnimator.ofFloat(1f);
        View image = imageView;
        View background = backgroundView;
        if (image == null || background == null) {
            return animator;
        }
        float scale = params.getImageScale();
        float translationX = params.getTranslationX();
        float translationY = params.getTranslationY();
        // Exit resets to identity first, so the image then moves back toward the enter start pose.
        image.setScaleX(1);
        image.setScaleY(1);
        image.setTranslationX(0);
        image.setTranslationY(0);

        animator.setInterpolator(TransitionUtils.createInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction;
                fraction = animation.getAnimatedFraction();
                // Reverse blend: scale goes from 1 at f=0 to the start scale at f=1, translation
                // from 0 to its full value, and background alpha from 1 to 0.
                float scaleFraction = 1f - fraction + scale * fraction;
                image.setScaleX(scaleFraction);
                image.setScaleY(scaleFraction);
                float translationXPara = translationX * fraction;
                image.setTranslationX(translationXPara);
                float translationYPara = translationY * fraction;
                image.setTranslationY(translationYPara);
                background.setAlpha(1 - fraction);
            }
        });
        return animator;
    }

    @Override
    public void addListener(@Nullable Animator.AnimatorListener listener) {
        // The listener is attached before start so it gets every callback of this 300 ms run.
        Animator animator = createEnterAnimator(params).setDuration(300);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    public void removeListener(@Nullable Animator.AnimatorListener listener) {
        Animator animator = createExitAnimator(params).setDuration(300);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public void startTransition(int mode, Animator.AnimatorListener listener) {
        AnimatorListenerHelper.applyListener(this, mode, listener);
    }
}
