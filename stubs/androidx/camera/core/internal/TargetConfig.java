// Stand-in for CameraX (androidx.camera, served on Google's repository only, not here): internal.TargetConfig.
package androidx.camera.core.internal;

import androidx.camera.core.impl.Config;

public interface TargetConfig<T> extends Config {
    Option<String> OPTION_TARGET_NAME = Option.create("camerax.core.target.name", String.class);
}
