/*
 * Animates two views together between a scaled, offset pose and the identity pose while a
 * ClipContainer's clip window opens or closes. Each direction computes the same start scale and
 * center offset from TransitionParams and sets a first pose on both views. It then returns a
 * ValueAnimator whose update listener blends the pose with the animated fraction. addListener
 * starts the enter animator and removeListener starts the exit animator, each for 300 ms with the
 * given listener attached. startTransition passes this object, the mode and the listener to
 * AnimatorListenerHelper.
 */
package com.fendafen.base.page_transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Scales and translates two views together while animating the clip bounds of a ClipContainer.
 */

public class ClipTransition implements AnimatorListenerTarget {
    @NonNull
    private final TransitionParams params;

    @Nullable
    private final ClipContainer clipContainer;
    @Nullable
    private final View fromView;
    @Nullable
    private final View toView;

    public ClipTransition(@NonNull TransitionParams params,
                          @Nullable ClipContainer clipContainer,
                          @Nullable View fromView,
                          @Nullable View toView) {
        this.params = params.copy();
        this.clipContainer = clipContainer;
        this.fromView = fromView;
        this.toView = toView;
    }

    /**
     * The container rect is the source size placed at (0,0), and the target is shifted by the
     * source's top-left so both share that origin. Example: source (100,200)-(500,800) and target
     * (150,250)-(350,450) give container (0,0,400,600) and target (50,50,250,250).
     */
    private void applyClipRect(@NonNull ClipContainer container, @NonNull TransitionParams params) {
        Rect srcRect = params.srcRect;
        container.setContainerRect(0, 0, srcRect.width(), srcRect.height());
        Rect targetRect = TransitionUtils.resolveTargetRect(params);
        // target rect relative to the source rect's top-left corner
        container.setTargetRect(
                targetRect.left - srcRect.left, targetRect.top - srcRect.top,
                targetRect.right - srcRect.left, targetRect.bottom - srcRect.top);
    }

    @NonNull
    private Animator createEnterAnimator(@NonNull TransitionParams params) {
        // With a single value the animated fraction still runs from 0 to 1, and the fraction is
        // all the update listener reads.
        ValueAnimator animator = ValueAnimator.ofFloat(1f);
        ClipContainer container = clipContainer;
        View from = fromView;
        View to = toView;

        // If any view is missing, the returned animator has no update listener and no preset pose,
        // so it only runs its duration and notifies listeners.
        if (container == null || from == null || to == null) {
            return animator;
        }

        applyClipRect(container, params);

        float scale = params.getImageScale();
        int viewWidth = from.getMeasuredWidth();
        int viewHeight = from.getMeasuredHeight();
        // leftTop is where the scaled view's left edge should land, and the next lines shift the
        // center to match because scaling is about the center. Example: frontLeft 20, scale 0.5,
        // source left 100 and width 400 give leftTop 90 and translationX 90 + 200/2 - 400/2 = -10.
        int leftTop = (int) (-params.frontLeft * scale + params.srcRect.left);
        int topTop = (int) (-params.frontTop * scale + params.srcRect.top);
        // offset of the scaled view's center from the unscaled one
        float translationX = leftTop + (int) (viewWidth * scale) / 2f - viewWidth / 2f;
        float translationY = topTop + (int) (viewHeight * scale) / 2f - viewHeight / 2f;

        from.setScaleX(scale);
        from.setScaleY(scale);
        from.setTranslationX(translationX);
        from.setTranslationY(translationY);

        to.setScaleX(scale);
        to.setScaleY(scale);
        to.setTranslationX(translationX);
        to.setTranslationY(translationY);

        animator.setInterpolator(TransitionUtils.createInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // scale + f - scale*f equals scale*(1-f) + f, a linear blend from the start scale
                // at f=0 to 1 at f=1. Translation likewise falls linearly to 0.
                float scaleFraction = scale + fraction - scale * fraction;
                from.setScaleX(scaleFraction);
                from.setScaleY(scaleFraction);
                to.setScaleX(scaleFraction);
                to.setScaleY(scaleFraction);
                float translationXPara = translationX - fraction * translationX;
                from.setTranslationX(translationXPara);
                to.setTranslationX(translationXPara);
                float translationYPara = translationY - fraction * translationY;
                from.setTranslationY(translationYPara);
                to.setTranslationY(translationYPara);
                // In the first half, toView fades in while the clip opens from the target
                // (progress 1) to the full container (progress 0); f=0.25 gives alpha 0.5 and
                // progress 0.5. From f=0.5 on, both are held at their end values.
                float endFraction = fraction / 0.5f;
                if (fraction < 0.5f) {
                    to.setAlpha(endFraction);
                    container.setProgress(1 - endFraction);
                } else {
                    to.setAlpha(1);
                    container.setProgress(0);
                }
            }

        });
        return animator;
    }

    @NonNull
    private Animator createExitAnimator(@NonNull TransitionParams params) {
        ValueAnimator animator = ValueAnimator.ofFloat(1f);
        ClipContainer container = clipContainer;
        View from = fromView;
        View to = toView;

        if (container == null || from == null || to == null) {
            return animator;
        }

        applyClipRect(container, params);

        float scale = params.getImageScale();
        int viewWidth = from.getMeasuredWidth();
        int viewHeight = from.getMeasuredHeight();
        int leftTop = (int) (-params.frontLeft * scale + params.srcRect.left);
        int topTop = (int) (-params.frontTop * scale + params.srcRect.top);
        // offset of the scaled view's center from the unscaled one
        float translationX = leftTop + (int) (viewWidth * scale) / 2f - viewWidth / 2f;
        float translationY = topTop + (int) (viewHeight * scale) / 2f - viewHeight / 2f;

        // Exit starts from the identity pose and moves toward the pose that enter starts from.
        from.setScaleX(1);
        from.setScaleY(1);
        from.setTranslationX(0);
        from.setTranslationY(0);

        to.setScaleX(1);
        to.setScaleY(1);
        to.setTranslationX(0);
        to.setTranslationY(0);

        animator.setInterpolator(TransitionUtils.createInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Blends from 1 at f=0 to the start scale at f=1, while translation grows from 0
                // to the full offset.
                float scaleFraction = 1 - fraction + scale * fraction;
                from.setScaleX(scaleFraction);
                from.setScaleY(scaleFraction);
                to.setScaleX(scaleFraction);
                to.setScaleY(scaleFraction);
                float translationXPara = translationX * fraction;
                from.setTranslationX(translationXPara);
                to.setTranslationX(translationXPara);
                float translationYPara = translationY * fraction;
                from.setTranslationY(translationYPara);
                to.setTranslationY(translationYPara);
                // The first half cross-fades, with fromView going from 0 to 1 and toView from 1 to
                // 0, and leaves the clip alone. The second half closes the clip from the container
                // (progress 0 at f=0.5) to the target (progress 1 at f=1).
                float endFraction = fraction / 0.5f;
                if (fraction < 0.5f) {
                    from.setAlpha(endFraction);
                    to.setAlpha(1 - endFraction);
                } else {
                    from.setAlpha(1);
                    to.setAlpha(0);
                    container.setProgress(endFraction - 1);
                }
            }

        });
        return animator;
    }

    @Override
    public void addListener(@Nullable Animator.AnimatorListener listener) {
        // The listener is added before start so it receives both the start and end callbacks of
        // this 300 ms run.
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
