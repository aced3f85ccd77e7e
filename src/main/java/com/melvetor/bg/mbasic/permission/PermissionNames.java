/*
 * Constant arrays of manifest permission names, for the varargs of PermissionApi calls.
 */
package com.melvetor.bg.mbasic.permission;

import android.Manifest;

/**
 * Permission groups the app asks for.
 */
public final class PermissionNames {

    /**
     * REQUIRED_GROUP refers to this same array object.
     */
    public static final String[] LOCATION = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Without these the app does not start.
     */
    public static final String[] REQUIRED_GROUP = LOCATION;

    /**
     * The two location names of LOCATION plus the camera.
     */
    public static final String[] DEFAULT_GROUP = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA
    };

    /**
     * Phone state and audio recording, kept out of DEFAULT_GROUP.
     */
    public static final String[] DEFAULT_EXTRA_GROUP = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    private PermissionNames() {
    }
}
