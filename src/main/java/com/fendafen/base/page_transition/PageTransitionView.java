/*
 * Covers a page while a transition runs, then removes itself and notifies callbacks. Once a global
 * layout has happened and mode is nonzero, startTransitionOnce launches at most one transition:
 * mode 1 picks a clip or image-scale transition from params.transitionMode, and other modes finish
 * straight away. When the chosen animation ends, an optional alpha fade runs, then
 * completeTransition detaches this view and endTransition fires the callbacks once. While attached
 * it consumes every touch that reaches it and copies the target parent's margins whenever window
 * insets are applied.
 */
package com.fendafen.base.page_transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import xmg.mobilebase.glide.GlideUtils;
import xmg.mobilebase.mars.xlog.PLog;

/**
 * Transition container
 */
public class PageTransitionView extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener, GlideUtils.Listener {
    protected PageTransitionView() {
        super(null);
    }
    private static final String TAG = "Temu.PageTransitionManager";
    /**
     * 0: no transition
     * 1: animate
     * other: end without animation
     */
    private int mode;
    /**
     * Set by the first global layout; until then startTransitionOnce does nothing.
     */
    private boolean laidOut;
    /**
     * Stops a second transition from starting if startTransitionOnce is reached again.
     */
    private boolean launched;
    /**
     * Makes endTransition run its callbacks and registry cleanup once, even when
     * completeTransition is reached again.
     */
    private boolean finished;
    @NonNull
    private List<TransitionCallback> callbacks;
    @NonNull
    private ClipContainer clipContainer;
    @NonNull
    private TransitionParams params;
    @Nullable
    private View transitionTarget;

    private void syncMargins() {
        // 将 rootView 的 margins 同步到 background 上
        if (transitionTarget == null) {
            return;
        }
        View root = (View) transitionTarget.getParent();
        ViewGroup.LayoutParams lp = getLayoutParams();
        ViewGroup.LayoutParams rlp = root.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams &&
                rlp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            ViewGroup.MarginLayoutParams rmlp = (ViewGroup.MarginLayoutParams) rlp;
            // Layout params are replaced only when both sides use margin params and at least one
            // edge differs, so an unchanged insets pass does not request another layout.
            if (mlp.leftMargin != rmlp.leftMargin
                    || mlp.topMargin != rmlp.topMargin
                    || mlp.rightMargin != rmlp.rightMargin
                    || mlp.bottomMargin != rmlp.bottomMargin) {
                mlp.leftMargin = rmlp.leftMargin;
                mlp.topMargin = rmlp.topMargin;
                mlp.rightMargin = rmlp.rightMargin;
                mlp.bottomMargin = rmlp.bottomMargin;
                setLayoutParams(mlp);
            }
        }
    }

    private void detachFromParent() {
        ViewParent parent = getParent();
        // Without a ViewGroup parent nothing is removed, but completeTransition still ends the
        // transition.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        TransitionUtils.removeTransitionView((ViewGroup) parent);
    }

    private void completeTransition() {
        detachFromParent();
        endTransition();
    }

    private void launchTransition() {
        int type = params.transitionMode;
        switch (type) {
            // Both signs of 102 build a ClipTransition that also gets this view; the signed type
            // is passed on to startTransition.
            case -102: {
                ClipTransition clipTransition = new ClipTransition(
                        params, clipContainer, this, transitionTarget);
                clipTransition.startTransition(type, createEndListener());
                break;
            }
            case 102: {
                ClipTransition clipTransition = new ClipTransition(
                        params, clipContainer, this, transitionTarget);
                clipTransition.startTransition(type, createEndListener());
                break;
            }
            case -100:
            // ImageScaleTransition gets no reference to this view, only the clip container and the
            // target.
            case 100: {
                ImageScaleTransition imageScaleTransition = new ImageScaleTransition(
                        params, clipContainer, transitionTarget);
                imageScaleTransition.startTransition(type, createEndListener());
                break;
            }
            // Unknown transition modes skip animation and finish at once, so the callbacks still
            // fire.
            default: {
                completeTransition();
                break;
            }
        }
        PLog.i(TAG, "launchTransition, transitionMode=" + type);
    }

    @NonNull
    private Animator.AnimatorListener createEndListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // endAnimDelay is used as the fade duration in milliseconds: e.g. 300 fades alpha
                // from 1 to 0 over 300 ms before completing, while 0 or less completes without
                // fading.
                long fadeDuration = params.endAnimDelay;
                if (fadeDuration <= 0) {
                    completeTransition();
                } else {
                    ObjectAnimator fadeAnimator = ObjectAnimator
                            .ofFloat(PageTransitionView.this, "alpha", 1f, 0f)
                            .setDuration(fadeDuration);
                    fadeAnimator.setInterpolator(TransitionUtils.createInterpolator());
                    fadeAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            completeTransition();
                        }
                    });
                    fadeAnimator.start();
                }
            }
        };
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returning true whatever the superclass returns keeps touches from reaching views below
        // while this view is attached.
        return true;
    }

    private void endTransition() {
        // end only once!
        if (finished) {
            return;
        }
        finished = true;
        for (TransitionCallback callback : callbacks) {
            if (callback == null) {
                continue;
            }
            callback.onTransitionEnd();
        }
        // Clearing after the loop drops the callbacks so they are not held once the transition is
        // over.
        callbacks.clear();
        if (params.clearRefer) {
            PLog.i(TAG, "transitionEnd, clearRefer");
            // With clearRefer, the registry entry for params.identity is removed as well.
            TransitionViewRegistry.getInstance().removeView(params.identity);
        } else {
            PLog.i(TAG, "transitionEnd");
        }
    }

    private void startTransitionOnce() {
        if (mode == 0) {
            return;
        }
        if (!laidOut) {
            return;
        }
        if (launched) {
            return;
        }
        this.launched = true;

        // Mode 1 animates; every other nonzero mode detaches this view and fires the callbacks
        // without animating.
        switch (mode) {
            case 1:
                launchTransition();
                break;
            default:
                completeTransition();
                break;
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        WindowInsets windowInsets = super.onApplyWindowInsets(insets);
        // Margins are synced after the superclass handles the insets, and its result is returned
        // unchanged.
        syncMargins();
        return windowInsets;
    }

    @Override
    public void onGlobalLayout() {
        // Unregistering first means only the first layout pass can trigger the start.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);

        laidOut = true;
        startTransitionOnce();
    }
}
