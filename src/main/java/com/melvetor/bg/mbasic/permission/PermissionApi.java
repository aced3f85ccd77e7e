package com.melvetor.bg.mbasic.permission;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.melvetor.bg.mbasic.moduleapi.annotation.Api;

@Api(isSingleton = true)
public interface PermissionApi {
    /**
     * True when every one of permissions is granted.
     */
    boolean checkPermission(@NonNull Context context, @NonNull String... permissions);

    /**
     * Asks the user for permissions; callback gets the answer with requestCode. When all are
     * already granted, callback is answered at once.
     */
    void requestPermission(@NonNull FragmentActivity activity, int requestCode,
                           @NonNull PermissionResultCallback callback, @NonNull String... permissions);
}
