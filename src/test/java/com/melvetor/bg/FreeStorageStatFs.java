package com.melvetor.bg;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A device has free storage; Robolectric's StatFs reports none for a path no test registered, and MMKVCompat keeps
 * the free space it measured for a minute, turning the stores of later tests read-only. Every path not registered
 * otherwise reads as 2 GiB free (robolectric.properties installs this shadow for every test).
 */
@Implements(StatFs.class)
public class FreeStorageStatFs extends ShadowStatFs {

    @Implementation
    @Override
    protected void __constructor__(String path) {
        registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        super.__constructor__(path);
    }
}
