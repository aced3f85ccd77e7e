// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformViewsController (the engine is not
// served; nothing is drawn). It keeps the view factories by view type and answers Flutter's platform-views
// channel "flutter/platform_views": "create" {id, viewType, width, height, params: creation arguments encoded by the
// factory's codec} makes the view with the factory (in the host Activity's context when there is one), measures and
// lays it out at width x height logical pixels (times the display density; 0x0 when not given) and answers the id;
// "dispose" {id} (or the id alone) disposes it.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class PlatformViewsController {
    private static final String CHANNEL = "flutter/platform_views";

    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = new PlatformViewRegistry() {
        @Override
        public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
            if (factories.containsKey(viewTypeId)) {
                return false;
            }
            factories.put(viewTypeId, factory);
            return true;
        }
    };
    private Context appContext;
    private Context activityContext;
    private MethodChannel channel;

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(Context context, BinaryMessenger messenger) {
        appContext = context;
        channel = new MethodChannel(messenger, CHANNEL);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                switch (call.method) {
                    case "create":
                        result.success(create(call));
                        break;
                    case "dispose":
                        dispose(call);
                        result.success(null);
                        break;
                    default:
                        result.notImplemented();
                }
            }
        });
    }

    public void attachToActivity(Context activity) {
        activityContext = activity;
    }

    public void detach() {
        for (PlatformView view : views.values()) {
            view.dispose();
        }
        views.clear();
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
    }

    public View getPlatformViewById(int viewId) {
        PlatformView view = views.get(viewId);
        return view == null ? null : view.getView();
    }

    private int create(MethodCall call) {
        int id = call.<Number>argument("id").intValue();
        String viewType = call.argument("viewType");
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        if (views.containsKey(id)) {
            throw new IllegalStateException("Trying to create an already created platform view, view id: " + id);
        }
        Object args = null;
        byte[] params = call.argument("params");
        if (params != null) {
            args = factory.getCreateArgsCodec().decodeMessage(ByteBuffer.wrap(params));
        }
        Context context = activityContext != null ? activityContext : appContext;
        PlatformView view = factory.create(context, id, args);
        views.put(id, view);
        float density = context.getResources().getDisplayMetrics().density;
        int width = toPhysicalPixels(call.argument("width"), density);
        int height = toPhysicalPixels(call.argument("height"), density);
        view.getView().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.getView().layout(0, 0, width, height);
        return id;
    }

    private static int toPhysicalPixels(Number logicalPixels, float density) {
        return logicalPixels == null ? 0 : (int) Math.round(logicalPixels.doubleValue() * density);
    }

    private void dispose(MethodCall call) {
        Object arguments = call.arguments;
        int id = arguments instanceof Number ? ((Number) arguments).intValue() : call.<Number>argument("id").intValue();
        PlatformView view = views.remove(id);
        if (view == null) {
            throw new IllegalStateException("Trying to dispose a platform view with unknown id: " + id);
        }
        view.dispose();
    }
}
