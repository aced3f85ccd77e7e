/*
 * A bare View that adds no drawing or state, only the MvpView type, and is built in code from a
 * Context.
 */
package com.melvetor.bg.uicontroller.mvp;

import android.content.Context;
import android.view.View;

import mvp.MvpView;

public class NoneMvpView extends View implements MvpView {
    public NoneMvpView(Context context) {
        super(context);
    }
}
