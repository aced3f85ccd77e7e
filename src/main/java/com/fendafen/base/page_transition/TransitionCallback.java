/*
 * Single-method callback for being told that a transition has ended.
 */
package com.fendafen.base.page_transition;

public interface TransitionCallback {
    void onTransitionEnd();
}
