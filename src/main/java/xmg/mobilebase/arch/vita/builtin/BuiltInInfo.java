package xmg.mobilebase.arch.vita.builtin;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import xmg.mobilebase.arch.vita.model.IVitaComponent;

/**
 * The components built into the app package (a table the build generates). This build ships none.
 */
public class BuiltInInfo {

    @NonNull
    public static List<IVitaComponent> createVitaComponents() {
        return new ArrayList<>();
    }
}
