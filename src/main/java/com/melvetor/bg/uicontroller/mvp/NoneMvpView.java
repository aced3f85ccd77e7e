package com.melvetor.bg.uicontroller.mvp;

import android.view.View;

import mvp.MvpView;

/**
 * Declares no members; it is a plain View that satisfies MvpView.
 */
public class NoneMvpView extends View implements MvpView {
}
