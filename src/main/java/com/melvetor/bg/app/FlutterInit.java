package com.melvetor.bg.app;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;

import app.config6.AppContext;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Starts the app's Flutter engine during application start (after FlutterMain has been
 * initialized), so FlutterMainActivity can show the Flutter UI at once instead of starting an
 * engine itself.
 */
public class FlutterInit {
    private static final String TAG = "FlutterInit";

    private static FlutterEngine engine;

    public static void init() {
        if (engine == null) {
            engine = new FlutterEngine(AppContext.getContext());
            Log.info(TAG, "flutter engine started %s", engine.hashCode());
        }
    }

    /**
     * The engine started by init and not yet taken; taking it leaves none behind, so a later
     * host starts its own.
     */
    @Nullable
    public static FlutterEngine takeEngine() {
        FlutterEngine taken = engine;
        engine = null;
        return taken;
    }
}
