// Stand-in for the Flutter embedding's io.flutter.embedding.engine.plugins.activity.ActivityAware (the engine
// is not served): a plugin told when its engine is attached to an Activity and detached from it.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
