// Stand-in for the Flutter embedding's io.flutter.plugin.platform.PlatformView (the engine is not served): a
// native view that Flutter would embed in its UI; here nothing draws it.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
