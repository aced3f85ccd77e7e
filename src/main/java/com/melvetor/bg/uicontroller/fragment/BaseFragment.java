package com.melvetor.bg.uicontroller.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments; rootView is the view the subclass inflates in onCreateView.
 */
public class BaseFragment extends Fragment {
    protected View rootView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
    }
}
