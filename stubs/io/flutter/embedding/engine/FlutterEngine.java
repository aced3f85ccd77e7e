// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine (the engine is not served; no
// Dart VM runs and nothing is drawn). It holds the messenger (DartExecutor) that keeps each channel's handler,
// the plugin registry (which also attaches the engine to a host Activity) and the platform-view controller.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor;
    private final PlatformViewsController platformViewsController;
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        dartExecutor = new DartExecutor();
        platformViewsController = new PlatformViewsController();
        platformViewsController.attach(appContext, dartExecutor);
        pluginRegistry = new FlutterEngineConnectionRegistry(appContext, this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public ActivityControlSurface getActivityControlSurface() {
        return pluginRegistry;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Detaches every plugin and disposes the platform views. */
    public void destroy() {
        pluginRegistry.destroy();
        platformViewsController.detach();
    }
}
