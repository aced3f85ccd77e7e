package app.flutter.views;

import android.content.Context;

import com.melvetor.bg.flutterplugin.native_view.scan.PlatformScanView;
import com.melvetor.bg.flutterplugin.native_view.video.PlatformCameraVideoView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Creates Flutter platform views and picks the native view from the "viewType" entry of the
 * creation params.
 */
public class NativeViewFactory extends PlatformViewFactory {

    /**
     * The view type the host registers this factory under: the prefix of the views' own channels
     * ("...native_view_plugin/" + viewId).
     */
    public static final String VIEW_TYPE = "com.xunmeng.tms.native_view_plugin";

    private BinaryMessenger messenger;


    public NativeViewFactory(BinaryMessenger messenger) {
        // Creation args arrive decoded by StandardMessageCodec, so the Dart side must send a map
        // for the cast below to work.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    /**
     * Creates a platform view given the Android {@link Context}, a unique identifier and some
     * extra params.
     *
     * @param context the context of the running application.
     * @param viewId  a unique identifier for this view.
     * @param args    parameters defined by the Flutter engine and sent to the platform.
     * @return a new instance of a class that implements {@link PlatformView}. Cannot be null.
     */
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Throws ClassCastException if args is not a map and NullPointerException if args is null.
        Map<String, Object> params = (Map<String, Object>) args;
        String viewType = (String) params.get("viewType");

        if ("videoView".equals(viewType)) {
            return new PlatformCameraVideoView(context, messenger, viewId, params);
        } else if ("scanView".equals(viewType)) {
            return new PlatformScanView(context, messenger, viewId, params);
        }
        else {
            // An unknown or missing viewType makes creation fail instead of returning null, since
            // create must never return null.
            throw new UnknownError("viewType is invalid");
        }
    }
}
