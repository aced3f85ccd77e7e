package xmg.mobilebase.arch.vita.model;

import androidx.annotation.NonNull;

/**
 * A component the app ships with: its id and the version built into the package.
 */
public interface IVitaComponent {

    @NonNull
    String uniqueName();

    @NonNull
    String version();
}
