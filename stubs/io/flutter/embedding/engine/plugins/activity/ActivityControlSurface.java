// Stand-in for the Flutter embedding's io.flutter.embedding.engine.plugins.activity.ActivityControlSurface (the
// engine is not served): the host Activity attaches the engine to itself and detaches it, and the engine tells
// its ActivityAware plugins.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;

public interface ActivityControlSurface {
    void attachToActivity(Activity activity, Lifecycle lifecycle);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();
}
