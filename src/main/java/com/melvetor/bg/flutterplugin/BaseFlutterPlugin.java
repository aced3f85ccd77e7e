/*
 * Connects Flutter engine attach and detach events to two subclass hooks and says whether the
 * engine is the first or last one for that plugin type. The final onAttachedToEngine and
 * onDetachedFromEngine methods update the counters, call the matching hook and record the engine's
 * hash. isCurrentEngine compares that hash with the one FlutterEngineManager reports as current.
 */
package com.melvetor.bg.flutterplugin;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * engineCount is one static counter shared by every subclass. isFirstEngine and isLastEngine
 * are counted per plugin type in engineCounts.
 */
public abstract class BaseFlutterPlugin implements FlutterPlugin {

    // 引擎数量
    public static int engineCount = 0;
    /**
     * Keyed by the runtime class from getClass(), so each concrete subclass keeps its own count.
     */
    private static final Map<Class<?>, Integer> engineCounts = new HashMap<>();
    /**
     * Set from the engine's hashCode, widened to long, while attached, and -1 otherwise.
     */
    public long engineHash = -1;

    /**
     * 绑定到flutter引擎
     *
     * @param binding
     * @param isFirstEngine 是否是第一个引擎
     */
    public abstract void onEngineAttached(@NonNull FlutterPluginBinding binding, boolean isFirstEngine);

    /**
     * 解绑flutter引擎
     *
     * @param binding
     * @param isLastEngine 是否是最后一个引擎
     */
    public abstract void onEngineDetached(@NonNull FlutterPluginBinding binding, boolean isLastEngine);

    @Override
    final public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        engineHash = binding.getFlutterEngine().hashCode();
        engineCount++;
        Integer prev = engineCounts.get(getClass());
        // Worked case: the first attach for a class finds no entry, so count is 1 and
        // isFirstEngine is true. A second engine gets 2 and false.
        int count = (prev == null ? 0 : prev) + 1;
        engineCounts.put(getClass(), count);
        onEngineAttached(binding, count == 1);
    }

    @Override
    final public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        engineCount--;
        Integer prev = engineCounts.get(getClass());
        // Going from 2 to 1 passes false and going from 1 to 0 passes true; a detach with no
        // earlier attach gives -1 and false.
        int count = (prev == null ? 0 : prev) - 1;
        engineCounts.put(getClass(), count);
        onEngineDetached(binding, count == 0);
        // Reset only after the hook, so isCurrentEngine still sees the detaching engine inside
        // onEngineDetached.
        engineHash = -1;
    }

    public boolean isCurrentEngine() {
        FlutterEngineManager manager = FlutterEngineManager.getInstance();
        return manager.isCurEngine(engineHash);
    }

}
