package sochecker;

import android.content.Context;

import androidx.annotation.NonNull;

import soloader.SoLibraryLoader;

/**
 * Whether the inference library "pnn" is ready: loaded already, or on disk and loadable now.
 */
public class SoChecker {
    public static boolean isSoReady(@NonNull Context context) {
        SoLibraryLoader loader = SoLibraryLoader.getInstance();
        return loader.isSoLoaded(context, "pnn") || (loader.exists(context, "pnn") && loader.load("pnn"));
    }
}
