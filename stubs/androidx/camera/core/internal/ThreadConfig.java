// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): internal.ThreadConfig.
package androidx.camera.core.internal;

import androidx.camera.core.impl.Config;

import java.util.concurrent.Executor;

public interface ThreadConfig extends Config {
    Option<Executor> OPTION_BACKGROUND_EXECUTOR = Option.create("camerax.core.thread.backgroundExecutor", Executor.class);
}
