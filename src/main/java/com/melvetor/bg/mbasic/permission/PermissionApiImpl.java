/*
 * Checks and requests runtime permissions. checkPermission stops at the first name that is not
 * granted. requestPermission answers "granted" at once when nothing is missing. Otherwise it
 * registers a one-shot launcher, shows the system dialog, and in the result callback unregisters
 * the launcher and rechecks the live state before calling back.
 */
package com.melvetor.bg.mbasic.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.auto.service.AutoService;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runtime permissions through the activity's result registry, so any activity of the app can ask
 * without handling onRequestPermissionsResult itself.
 */
@AutoService(PermissionApi.class)
public class PermissionApiImpl implements PermissionApi {
    private static final String TAG = "PermissionApiImpl";

    @Override
    public boolean checkPermission(@NonNull Context context, @NonNull String... permissions) {
        // With no names the loop never runs and the result is true, so a request with no names
        // answers "granted" at once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermission(@NonNull FragmentActivity activity, int requestCode,
                                  @NonNull PermissionResultCallback callback, @NonNull String... permissions) {
        if (checkPermission(activity, permissions)) {
            callback.onPermissionResult(requestCode, true, false);
            return;
        }
        Log.info(TAG, "requestPermission code %d", requestCode);
        // The callback is built before register returns, so it cannot capture the launcher
        // directly; it reads it from this holder, which is set before launch.
        final AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        // The key is "permission_" plus requestCode, e.g. "permission_7" for code 7. This overload
        // takes no lifecycle owner, so the entry stays until unregister, which the callback calls
        // first.
        launcher.set(activity.getActivityResultRegistry().register("permission_" + requestCode,
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher.get().unregister();
                    // The result map is ignored. Granted is true only if every requested
                    // permission is held now.
                    boolean granted = checkPermission(activity, permissions);
                    boolean showRationale = false;
                    // showRationale becomes true if at least one still-denied permission may be
                    // asked again. It stays false when all are granted or every denied one is
                    // blocked.
                    for (String permission : permissions) {
                        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                            showRationale = true;
                        }
                    }
                    Log.info(TAG, "onPermissionResult code %d granted %b rationale %b", requestCode, granted, showRationale);
                    callback.onPermissionResult(requestCode, granted, showRationale);
                }));
        launcher.get().launch(permissions);
    }
}
