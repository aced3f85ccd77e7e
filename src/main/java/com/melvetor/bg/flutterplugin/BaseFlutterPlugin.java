/*
 * Base for Flutter plugins that tells subclasses whether an attach is the first across all engines
 * and a detach the last. It does this with a static count shared by every subclass and instance,
 * and it records the attached engine's hash so isCurrentEngine can compare it with the engine
 * FlutterEngineManager treats as current.
 */
package com.melvetor.bg.flutterplugin;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public abstract class BaseFlutterPlugin implements FlutterPlugin {

    // 引擎数量
    public static int engineCount = 0;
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
        onEngineAttached(binding, engineCount == 1);
    }

    @Override
    final public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        engineCount--;
        onEngineDetached(binding, engineCount == 0);
        // Reset after the callback so onEngineDetached can still read the hash; at -1
        // isCurrentEngine returns false.
        engineHash = -1;
    }

    public boolean isCurrentEngine() {
        FlutterEngineManager manager = FlutterEngineManager.getInstance();
        return manager.isCurEngine(engineHash);
    }

}
