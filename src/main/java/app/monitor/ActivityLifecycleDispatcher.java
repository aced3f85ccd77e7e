/*
 * Static targets that the default callbacks of ActivityLifecycleListener forward to, one for each
 * lifecycle event except resume. Every method has an empty body. A listener that does not override
 * a callback therefore does nothing for that event, and the listener, activity and bundle passed
 * in are left untouched.
 */
package app.monitor;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ActivityLifecycleDispatcher {

    public static void dispatchActivityCreated(final ActivityLifecycleListener listener, @NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
    }

    public static void dispatchActivityStarted(final ActivityLifecycleListener listener, @NonNull final Activity activity) {
    }

    public static void dispatchActivityStopped(final ActivityLifecycleListener listener, @NonNull final Activity activity) {
    }

    public static void dispatchActivitySaveInstanceState(final ActivityLifecycleListener listener, @NonNull final Activity activity, @NonNull final Bundle outState) {
    }

    public static void dispatchActivityDestroyed(final ActivityLifecycleListener listener, @NonNull final Activity activity) {
    }

    public static void dispatchActivityPaused(final ActivityLifecycleListener listener, @NonNull final Activity activity) {
    }
}
