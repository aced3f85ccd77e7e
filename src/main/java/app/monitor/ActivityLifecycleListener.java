package app.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Redeclares the platform callbacks with nullness: activity and outState are never null, and
 * savedInstanceState is null on a first creation.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
    @Override
    void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState);

    @Override
    void onActivityDestroyed(@NonNull Activity activity);

    @Override
    void onActivityPaused(@NonNull Activity activity);

    @Override
    void onActivityResumed(@NonNull Activity activity);

    @Override
    void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState);

    @Override
    void onActivityStarted(@NonNull Activity activity);

    @Override
    void onActivityStopped(@NonNull Activity activity);
}
