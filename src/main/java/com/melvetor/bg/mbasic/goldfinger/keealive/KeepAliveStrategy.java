package com.melvetor.bg.mbasic.goldfinger.keealive;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.goldfinger.GoldFinger;

/**
 * One way, for one kind of device, to switch on the settings that keep the app running (walking
 * the system settings screens for the user).
 */
public interface KeepAliveStrategy {
    /**
     * This strategy was made for exactly this device model.
     */
    boolean isPreferred();

    /**
     * This strategy can run on this device (e.g. its maker matches).
     */
    boolean isSupported();

    @NonNull
    String getName();

    /**
     * Runs the steps; true when all were done. callback hears about a failed step.
     */
    boolean execute(Context context, @Nullable GoldFinger.FingerCallback callback);
}
