// Stand-in for the Flutter embedding's io.flutter.view.FlutterMain (the engine is not served): on a device it
// loads the engine's native library and unpacks the Dart code; here there is neither, so it has nothing to do.
package io.flutter.view;

import android.content.Context;

public class FlutterMain {
    public static void startInitialization(Context applicationContext) {
    }
}
