package com.melvetor.bg.mbasic.permission;

/**
 * Result of a permission request. shouldShowRationale is true when a denied permission may still
 * be asked again (the system would show its dialog), false when the user chose not to be asked.
 */
public interface PermissionResultCallback {
    void onPermissionResult(int requestCode, boolean isGranted, boolean shouldShowRationale);
}
