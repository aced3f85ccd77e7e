/*
 * Exposes the Android Context and the service registry an IPC host uses.
 */
package app.ipc3;

import android.content.Context;

import androidx.annotation.NonNull;

public interface ModuleHost {
    @NonNull
    Context getContext();

    @NonNull
    ServiceRegistry getRegistry();
}
